package com.brademex.nativeads;

import android.view.View;

/**
 * A loaded native ad, before a renderer shows it.
 */
public abstract class BaseNativeAd {

    /**
     * Makes the rendered view act for the ad, as on a click.
     */
    public abstract void prepare(View view);
}
