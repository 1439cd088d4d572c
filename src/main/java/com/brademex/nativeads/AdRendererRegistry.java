/*
 * Holds the app's renderers in registration order and picks one for each ad.
 */
package com.brademex.nativeads;

import java.util.ArrayList;

public class AdRendererRegistry {
    private final ArrayList<BradeMexAdRenderer> mRenderers = new ArrayList<BradeMexAdRenderer>();

    /**
     * Duplicates are kept. Order matters because getRendererForAd returns the first match, so
     * specific renderers must be registered before general ones.
     */
    public void registerAdRenderer(BradeMexAdRenderer renderer) {
        mRenderers.add(renderer);
    }

    /**
     * The first registered renderer that supports the ad, or null.
     */
    public BradeMexAdRenderer getRendererForAd(BaseNativeAd ad) {
        for (BradeMexAdRenderer renderer : mRenderers) {
            if (renderer.supports(ad)) {
                return renderer;
            }
        }
        return null;
    }
}
