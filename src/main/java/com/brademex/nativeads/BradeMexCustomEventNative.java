/*
 * Turns a JSON body from the server into a StaticNativeAd.
 */
package com.brademex.nativeads;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Loads a static native ad from the JSON body that the ad server sent.
 */
public class BradeMexCustomEventNative extends CustomEventNative {
    private static final String JSON_BODY_KEY = "com_mopub_native_json";

    @Override
    protected void loadNativeAd(Context context, CustomEventNativeListener listener,
                                Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The body must already be parsed into a JSONObject under this key. A missing entry or a
        // plain string fails with INVALID_RESPONSE.
        Object json = localExtras.get(JSON_BODY_KEY);
        if (!(json instanceof JSONObject)) {
            listener.onNativeAdFailed(NativeErrorCode.INVALID_RESPONSE);
            return;
        }
        JSONObject body = (JSONObject) json;
        // optString gives "" for an absent title or clk, so a body without them still loads. The
        // listener is called before this method returns.
        listener.onNativeAdLoaded(new StaticNativeAd(body.optString("title"), body.optString("clk")));
    }
}
