package com.brademex.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A loaded native ad together with the renderer that shows it.
 */
public class NativeAd {
    private final BaseNativeAd mBaseNativeAd;
    private final BradeMexAdRenderer mRenderer;

    /**
     * Only the ad and its renderer are kept: no tracker URL is fired here.
     */
    public NativeAd(Context context, String impressionTrackerUrl, String clickTrackerUrl,
                    String adUnitId, String adNetworkId, BaseNativeAd baseNativeAd,
                    BradeMexAdRenderer renderer) {
        mBaseNativeAd = baseNativeAd;
        mRenderer = renderer;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return mRenderer.createAdView(context, parent);
    }

    public void prepare(View view) {
        mBaseNativeAd.prepare(view);
    }

    public void renderAdView(View view) {
        mRenderer.renderAdView(view, mBaseNativeAd);
    }
}
