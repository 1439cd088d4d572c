/*
 * Sends ad events to the ad server as a Droi REST call, one at a time on a single background
 * thread, so the caller never waits. The static block registers the request and response classes
 * with the Droi SDK when this class first loads, which is before any log call can send one.
 * Callers build a BradeMexEventRecorderRequest from an action and the with- setters, then pass it
 * to log.
 */
package com.brademex.common.event;

import android.content.Context;

import com.brademex.common.BradeMexInit;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.volley.toolbox.BradeMexCloudCodeInterface;
import com.droi.sdk.DroiError;
import com.droi.sdk.core.DroiCloud;
import com.droi.sdk.core.DroiExpose;
import com.droi.sdk.core.DroiObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records ad events at the ad server.
 */
public class BradeMexEventRecorder {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    static {
        BradeMexInit.registerCustomClass(BradeMexEventRecorderRequest.class);
        BradeMexInit.registerCustomClass(BradeMexCloudCodeInterface.BradeMexServerResponse.class);
    }

    public enum Actions {
        EVENT_REQUEST
    }

    /**
     * Sends the event to the ad server off the main thread; a failure is only logged.
     */
    public static void log(Context context, final BradeMexEventRecorderRequest request) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The call reports its outcome in this error object, which is checked right after
                // it returns.
                DroiError error = new DroiError();
                DroiCloud.callRestApi("YOUR_DROI_API_KEY", BradeMexCloudCodeInterface.TARGET_SERVICE_URL,
                        DroiCloud.Method.POST, request, BradeMexCloudCodeInterface.BradeMexServerResponse.class, error);
                if (!error.isOk()) {
                    BradeMexLog.e("Event " + request.action + " not recorded: " + error);
                }
            }
        });
    }

    /**
     * Fields marked DroiExpose are what the Droi SDK sends. db_action is fixed at "event_record",
     * and action holds the enum constant's name, such as "EVENT_REQUEST".
     */
    public static class BradeMexEventRecorderRequest extends DroiObject {
        @DroiExpose
        String db_action = "event_record";
        @DroiExpose
        String action;
        @DroiExpose
        String adunit_id;
        @DroiExpose
        String network_id;
        @DroiExpose
        String pkg_name;
        @DroiExpose
        String title;

        public BradeMexEventRecorderRequest(Actions action) {
            this.action = action.name();
        }

        /**
         * Each with- setter returns this, so calls chain: new
         * BradeMexEventRecorderRequest(Actions.EVENT_REQUEST).withAdUnitId(id).withAdTitle(title).
         */
        public BradeMexEventRecorderRequest withAdUnitId(String adUnitId) {
            this.adunit_id = adUnitId;
            return this;
        }

        public BradeMexEventRecorderRequest withAdNetworkId(String adNetworkId) {
            this.network_id = adNetworkId;
            return this;
        }

        public BradeMexEventRecorderRequest withAdPackageName(String adPackageName) {
            this.pkg_name = adPackageName;
            return this;
        }

        public BradeMexEventRecorderRequest withAdTitle(String adTitle) {
            this.title = adTitle;
            return this;
        }
    }
}
