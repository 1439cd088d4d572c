package com.brademex.nativeads;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The rendered views of one batch of recommendations. It is finished once every expected ad has
 * reported, whether it loaded or failed.
 */
public class RecommendationList {
    private final int mExpected;
    private final ArrayList<View> mViews = new ArrayList<View>();
    private int mReported;

    public RecommendationList(int expected) {
        mExpected = expected;
    }

    public void add(View view) {
        mViews.add(view);
    }

    public boolean addAndCheckFinished() {
        mReported++;
        return mReported >= mExpected;
    }

    public List<View> getViews() {
        return mViews;
    }
}
