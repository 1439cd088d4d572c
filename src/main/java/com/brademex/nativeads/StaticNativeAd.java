/*
 * A text-only native ad whose prepared view opens its click URL.
 */
package com.brademex.nativeads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * A native ad of fixed text: a title and the URL that a click opens.
 */
public class StaticNativeAd extends BaseNativeAd {
    private final String mTitle;
    private final String mClickDestinationUrl;

    public StaticNativeAd(String title, String clickDestinationUrl) {
        mTitle = title;
        mClickDestinationUrl = clickDestinationUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Replaces any click listener already on the view. FLAG_ACTIVITY_NEW_TASK lets startActivity
     * work when the view's context is not an Activity.
     */
    @Override
    public void prepare(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The URL is parsed at each click, not when the ad is made.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClickDestinationUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                clicked.getContext().startActivity(intent);
            }
        });
    }
}
