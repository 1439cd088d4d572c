/*
 * Defines a single request method that yields a NetworkResponse, plus shared constants: a service
 * path, an API key, server message markers and user-facing error texts, and a DroiObject subclass
 * holding a server message and results.
 */
package com.brademex.volley.toolbox;

import com.brademex.volley.NetworkResponse;
import com.droi.sdk.core.DroiExpose;
import com.droi.sdk.core.DroiObject;

import java.net.ConnectException;

public interface BradeMexCloudCodeInterface {

    static final String TARGET_SERVICE_URL = "/api/v2/adsdk_entry";
    static final String API_KEY = "YOUR_API_KEY";

    /**
     * Interface fields are implicitly public static final, so these markers are constants shared
     * by implementers.
     */
    static final String ADUNIT_ID_NOT_FOUND = "adunit-not found";
    static final String PROVIDE_PREFIX = "Must provide";
    static final String OK = "OK";

    static final String RESPONSE_CHECK_AD_ID_VALID = "Please check your ad unit id is valid or not.";
    static final String RESPONSE_BAD_CLASS_FORMAT = "Bad class format.";
    static final String RESPONSE_NO_AD = "No ads found for ad unit.";


    /**
     * Declares NullPointerException and ConnectException as possible failures for callers to
     * handle.
     */
    NetworkResponse performRequest() throws NullPointerException, ConnectException;

    public static class BradeMexServerResponse extends DroiObject {

        @DroiExpose
        public String message;
        @DroiExpose
        public DroiObject results;

    }

}
