/*
 * Callback contract for ad requests: one success method plus the inherited error callback.
 */
package com.brademex.network;

import com.brademex.volley.Response;

public interface AdRequest {

    interface Listener extends Response.ErrorListener {
        void onSuccess(AdResponse response);
    }
}
