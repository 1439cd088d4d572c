package com.brademex.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Made by the app: creates and fills the view that shows a native ad.
 */
public interface BradeMexAdRenderer {
    View createAdView(Context context, ViewGroup parent);

    void renderAdView(View view, BaseNativeAd ad);

    boolean supports(BaseNativeAd ad);
}
