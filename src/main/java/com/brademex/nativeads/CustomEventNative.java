/*
 * Base for classes that build one native ad from server data and report the result through
 * CustomEventNativeListener.
 */
package com.brademex.nativeads;

import android.content.Context;

import java.util.Map;

/**
 * Loads one native ad from what the ad server sent.
 */
public abstract class CustomEventNative {

    /**
     * localExtras carries objects, such as a parsed JSON body, and serverExtras carries plain
     * strings. The subclass reports success or failure through listener.
     */
    protected abstract void loadNativeAd(Context context, CustomEventNativeListener listener,
                                         Map<String, Object> localExtras, Map<String, String> serverExtras);

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(BaseNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }
}
