/*
 * Callbacks for one recommendation load: the finished list, or the reason it failed.
 */
package com.brademex.nativeads;

public interface RecommendAdListener {
    void onRecommendLoaded(RecommendationList recommendationList);

    void onRecommendFailed(NativeErrorCode errorCode);
}
