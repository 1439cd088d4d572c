package com.brademex.network;

import android.content.Context;

import com.brademex.volley.RequestQueue;

public class Networking {
    private static RequestQueue sRequestQueue;

    /**
     * The app's one request queue, made on first use.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = new RequestQueue();
        }
        return sRequestQueue;
    }
}
