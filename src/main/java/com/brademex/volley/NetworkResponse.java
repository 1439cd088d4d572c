package com.brademex.volley;

import com.droi.sdk.core.DroiObject;

import java.util.Map;

/**
 * What a request fetched from the ad server: the Droi status code and the decoded reply.
 */
public class NetworkResponse {
    public final int statusCode;
    public final DroiObject dataDroiObject;
    public final Map<String, String> headers;
    public final boolean notModified;
    public final long networkTimeMs;

    public NetworkResponse(int statusCode, DroiObject data, Map<String, String> headers,
                           boolean notModified, long networkTimeMs) {
        this.statusCode = statusCode;
        this.dataDroiObject = data;
        this.headers = headers;
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }
}
