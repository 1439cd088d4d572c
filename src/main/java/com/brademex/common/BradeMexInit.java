package com.brademex.common;

import android.content.Context;

import com.droi.sdk.core.DroiObject;

public class BradeMexInit {

    /**
     * Sets up the app's ClientMetadata before the SDK's first request.
     */
    public static void initialize(Context context) {
        ClientMetadata.getInstance(context);
    }

    /**
     * Registers a request or response class with the Droi SDK, which then sends and decodes it.
     */
    public static void registerCustomClass(Class<? extends DroiObject> customClass) {
        DroiObject.registerCustomClass(customClass);
    }
}
