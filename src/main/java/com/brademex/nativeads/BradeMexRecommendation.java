/*
 * Loads a batch of recommended native ads for one unit and hands the caller a list of rendered
 * views. internalLoad checks the context, connectivity and an in-progress flag, then fetches
 * advertising info. The GpsHelper listener goes on to fetchRecommendations whatever the outcome,
 * and that queues a BradeMexRecommendationRequest. The request's listener routes to onLoaded,
 * which starts one custom event per AdResponse and reports each outcome to a shared
 * RecommendationList whose addAndCheckFinished decides when onFinished runs, or to onError, which
 * maps the failure to a NativeErrorCode. The context is held weakly, and any step that finds it
 * gone calls destroy.
 */
package com.brademex.nativeads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.brademex.common.BradeMexInit;
import com.brademex.common.ClientMetadata;
import com.brademex.common.GpsHelper;
import com.brademex.common.event.BradeMexEventRecorder;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.common.util.DeviceUtils;
import com.brademex.mobileads.BradeMexErrorCode;
import com.brademex.network.AdResponse;
import com.brademex.network.BradeMexNetworkError;
import com.brademex.network.Networking;
import com.brademex.volley.RequestQueue;
import com.brademex.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class BradeMexRecommendation {

    /**
     * Amount used when a constructor is not given one.
     */
    private static final int DEFAULT_AMOUNT_OF_RECOMMENDATIONS = 5;

    /**
     * Held weakly so this object does not keep the context alive. The entry points read it through
     * getContextOrDestroy.
     */
    @NonNull
    private final WeakReference<Context> mContext;
    private final BradeMexRecommendationRequest.Listener mListener;

    @NonNull
    private String mRcUnitId;
    private int mAmount = DEFAULT_AMOUNT_OF_RECOMMENDATIONS;
    private String mKeywords;
    @NonNull
    private GpsHelper.GpsHelperListener mGpsHelperListener;

    /**
     * Guards against overlapping loads: internalLoad sets it, and onFinished, onError and
     * setNotLoading clear it.
     */
    private boolean mIsLoading;

    /**
     * The request currently queued, kept so that forceRefresh and destroy can cancel it.
     */
    private BradeMexRecommendationRequest mBradeMexRecommendationRequest;

    @Nullable
    private RecommendAdListener mRecommendAdListener;

    private AdRendererRegistry mAdRendererRegistry;

    public BradeMexRecommendation(@NonNull final Context context, @NonNull final String rcUnitId) {
        this(context, rcUnitId, DEFAULT_AMOUNT_OF_RECOMMENDATIONS, "");
    }

    public BradeMexRecommendation(@NonNull final Context context,
                                  @NonNull final String rcUnitId,
                                  final int amount) {
        this(context, rcUnitId, amount, "");
    }

    public BradeMexRecommendation(@NonNull final Context context,
                                  @NonNull final String rcUnitId,
                                  final String keywords) {
        this(context, rcUnitId, DEFAULT_AMOUNT_OF_RECOMMENDATIONS, keywords);
    }

    public BradeMexRecommendation(@NonNull final Context context,
                                  @NonNull final String rcUnitId,
                                  final int amount,
                                  final String keywords) {
        // Each shorter constructor delegates here, so initialization runs first on every
        // construction path.
        BradeMexInit.initialize(context);

        mContext = new WeakReference<Context>(context);
        mRcUnitId = rcUnitId;
        // The amount is stored as given, without the lower bound that setAmount applies.
        mAmount = amount;
        mAdRendererRegistry = new AdRendererRegistry();

        mListener = new BradeMexRecommendationRequest.Listener() {
            @Override
            public void onSuccess(ArrayList<AdResponse> response) {
                BradeMexRecommendation.this.onLoaded(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                BradeMexRecommendation.this.onError(error);
            }
        };

        mKeywords = keywords;

        // Both failure callbacks fall through to onFetchAdInfoCompleted, so recommendations are
        // fetched even when the advertising ID could not be obtained.
        mGpsHelperListener = new GpsHelper.GpsHelperListener() {
            @Override
            public void onFetchAdInfoCompleted() {
                ClientMetadata clientMetadata = ClientMetadata.getInstance();
                BradeMexLog.d("Loading recommendation from ad unit id: " + mRcUnitId + ", " + clientMetadata.getGPId());
                fetchRecommendations();
            }

            @Override
            public void onFetchAdInfoFailed() {
                BradeMexLog.e("Failed to load Google Play ID");
                onFetchAdInfoCompleted();
            }

            @Override
            public void onFetchAdInfoServerUnreached() {
                BradeMexLog.e("Failed to load Google Play ID since server is unreachable");
                onFetchAdInfoCompleted();
            }
        };
    }

    public void registerAdRenderer(BradeMexAdRenderer bradeMexAdRenderer) {
        mAdRendererRegistry.registerAdRenderer(bradeMexAdRenderer);
    }

    /**
     * Values below 1 are logged and ignored, and the previous amount stays. For example,
     * setAmount(0) after default construction keeps 5.
     */
    public void setAmount(final int amount) {
        if (amount < 1) {
            BradeMexLog.e("Amount of recommendations must greater than 0.");
            return;
        }
        mAmount = amount;
    }

    public int getAmount() {
        return mAmount;
    }

    /**
     * A null is ignored, but an empty string is accepted and replaces the current keywords.
     */
    public void setKeywords(final String keywords) {
        if (keywords == null) {
            BradeMexLog.e("String of keywords is null.");
            return;
        }
        mKeywords = keywords;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void load() {
        load(null, null);
    }

    public void load(Integer amount) {
        load(amount, null);
    }

    public void load(String keywords) {
        load(null, keywords);
    }

    /**
     * A null argument leaves the stored setting untouched, and a non-null one goes through the
     * setters' checks. So load(0, null) keeps the old amount and still loads.
     */
    public void load(Integer amount, String keywords) {
        if (amount != null) {
            setAmount(amount);
        }
        if (keywords != null) {
            setKeywords(keywords);
        }
        internalLoad();
    }

    /**
     * Clears the in-progress flag and cancels any queued request first, so that a load still
     * running cannot make internalLoad turn this call away.
     */
    public void forceRefresh() {
        setNotLoading();
        internalLoad();
    }

    private void internalLoad() {
        final Context context = getContextOrDestroy();
        if (context == null) {
            return;
        }
        if (!isNetworkAvailable()) {
            BradeMexLog.e("Can not load ad recommendations since there is no network connectivity.");
            return;
        }
        // The flag is cleared when a load finishes or fails, or by forceRefresh, so load() calls
        // made meanwhile return here.
        if (mIsLoading) {
            BradeMexLog.i("Recommendations are loading for " + mRcUnitId + ", wait to finish.");
            return;
        }
        // Set before the asynchronous advertising-info fetch, so a second call made while that
        // fetch runs is refused.
        mIsLoading = true;

        // Get the Google Play ID first; the listener then fetches the recommendations
        GpsHelper.fetchAdvertisingInfoAsync(context, mGpsHelperListener);
    }

    private void fetchRecommendations() {
        final Context context = getContextOrDestroy();
        if (context == null) {
            return;
        }

        // Each fetch builds a new request that replaces the stored one and uses the current amount
        // and keywords.
        mBradeMexRecommendationRequest = new BradeMexRecommendationRequest(
                context, mRcUnitId, mAmount, mListener);

        mBradeMexRecommendationRequest.withKeywords(mKeywords);

        final RequestQueue requestQueue = Networking.getRequestQueue(context);
        requestQueue.add(mBradeMexRecommendationRequest);
    }

    public void setRecommendAdListener(RecommendAdListener listener) {
        mRecommendAdListener = listener;
    }

    private void onLoaded(final ArrayList<AdResponse> list) {
        final Context context = getContextOrDestroy();
        if (context == null) {
            return;
        }

        // Sized to the response count. Both callbacks below report each outcome to it through
        // addAndCheckFinished, and only a true result triggers onFinished.
        final RecommendationList recommendationList = new RecommendationList(list.size());
        CustomEventNative.CustomEventNativeListener customEventNativeListener = new CustomEventNative.CustomEventNativeListener() {
            @Override
            public void onNativeAdLoaded(final BaseNativeAd baseNativeAd) {
                final Context context = getContextOrDestroy();
                if (context == null) {
                    return;
                }
                // Without a renderer for this ad no view can be built, so the ad goes down the
                // failure path, which still reports to the shared list.
                final BradeMexAdRenderer renderer = mAdRendererRegistry.getRendererForAd(baseNativeAd);
                if (renderer == null) {
                    BradeMexLog.e("Did you call registerAdRenderer() for rendering ad views?");
                    onNativeAdFailed(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
                    return;
                }

                // Notify EVENTRECORDER for event request.
                int responseIndex = searchForResponseIndex(list, baseNativeAd);
                // An ad with no matching response, including any that is not a StaticNativeAd, is
                // sent through the failure path so it still counts toward completion.
                if (responseIndex < 0) {
                    onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                    return;
                }
                AdResponse adResponse = list.get(responseIndex);
                String adNetworkId = adResponse.getAdNetworkId();

                BradeMexEventRecorder.BradeMexEventRecorderRequest request = new BradeMexEventRecorder.BradeMexEventRecorderRequest(BradeMexEventRecorder.Actions.EVENT_REQUEST);
                // The package name is always read from the server extras. The title prefers the
                // server extra and falls back to the ad's own title only for a StaticNativeAd.
                request.withAdUnitId(mRcUnitId).withAdNetworkId(adNetworkId).withAdPackageName(adResponse.getServerExtras().get("com_adzoidac_ad_package_name"));

                if (adResponse.getServerExtras().get("com_adzoidac_ad_title") != null) {
                    request.withAdTitle(adResponse.getServerExtras().get("com_adzoidac_ad_title"));
                } else if (baseNativeAd instanceof StaticNativeAd) {
                    StaticNativeAd staticNativeAd = (StaticNativeAd) baseNativeAd;
                    request.withAdTitle(staticNativeAd.getTitle());
                }

                BradeMexEventRecorder.log(mContext.get(), request);
                // The view is built, prepared and rendered in that order, and made visible before
                // it joins the list.
                final NativeAd nativeAd = new NativeAd(context, null, null, mRcUnitId, adNetworkId, baseNativeAd, renderer);
                View adView = nativeAd.createAdView(context, null);
                nativeAd.prepare(adView);
                nativeAd.renderAdView(adView);
                adView.setVisibility(View.VISIBLE);
                recommendationList.add(adView);
                // A success both adds a view and reports its outcome. Whichever outcome, success
                // or failure, gets a true result here calls onFinished.
                if (recommendationList.addAndCheckFinished()) {
                    onFinished(recommendationList);
                }
            }

            @Override
            public void onNativeAdFailed(final NativeErrorCode errorCode) {
                // The failure event carries only the unit id, while a success also records the
                // network, package name and title.
                BradeMexLog.e("Recommendation native Ad failed to load with error: " + errorCode);

                // Notify EVENT RECORDER for the failed request
                BradeMexEventRecorder.BradeMexEventRecorderRequest request = new BradeMexEventRecorder.BradeMexEventRecorderRequest(BradeMexEventRecorder.Actions.EVENT_REQUEST);
                request.withAdUnitId(mRcUnitId);
                BradeMexEventRecorder.log(mContext.get(), request);

                if (recommendationList.addAndCheckFinished()) {
                    onFinished(recommendationList);
                }
            }
        };

        // For an empty response list the loop starts nothing, so neither callback above runs from
        // here.
        for (int i = 0; i < list.size(); i++) {
            AdResponse adResponse = list.get(i);
            CustomEventNative customEventNative = new BradeMexCustomEventNative();
            Map<String, Object> localExtras = new TreeMap<String, Object>();
            // A response with a JSON body passes it to the custom event under this key, and others
            // get empty local extras.
            if (adResponse.hasJson()) {
                localExtras.put("com_mopub_native_json", adResponse.getJsonBody());
            }

            // One BradeMexCustomEventNative per response; all share the same listener and counter.
            customEventNative.loadNativeAd(context, customEventNativeListener, localExtras, adResponse.getServerExtras());
        }
    }

    private void onFinished(RecommendationList recommendationList) {
        BradeMexLog.d("Recommendation onFinished");
        // Clearing the flag here lets the next load proceed.
        mIsLoading = false;
        if (mRecommendAdListener != null) {
            mRecommendAdListener.onRecommendLoaded(recommendationList);
        }
    }

    // Response listeners
    private void onError(@NonNull final VolleyError error) {
        BradeMexLog.e("onError in Recommendation " + error.toString());
        // Cleared before the listener is told, so a load started from onRecommendFailed is not
        // refused.
        mIsLoading = false;

        // Notify EVENT RECORDER for the failed request
        BradeMexEventRecorder.BradeMexEventRecorderRequest request = new BradeMexEventRecorder.BradeMexEventRecorderRequest(BradeMexEventRecorder.Actions.EVENT_REQUEST);
        request.withAdUnitId(mRcUnitId);
        BradeMexEventRecorder.log(mContext.get(), request);

        if (mRecommendAdListener != null) {
            // BAD_BODY and BAD_HEADER_DATA map to INVALID_RESPONSE, and WARMING_UP and NO_FILL to
            // EMPTY_AD_RESPONSE. Any other reason, or an error that is not a BradeMexNetworkError,
            // gives UNSPECIFIED.
            if (error instanceof BradeMexNetworkError) {
                final BradeMexNetworkError e = (BradeMexNetworkError) error;

                switch (e.getReason()) {
                    case BAD_BODY:
                        mRecommendAdListener.onRecommendFailed(NativeErrorCode.INVALID_RESPONSE);
                        break;
                    case BAD_HEADER_DATA:
                        mRecommendAdListener.onRecommendFailed(NativeErrorCode.INVALID_RESPONSE);
                        break;
                    case WARMING_UP:
                        BradeMexLog.v(BradeMexErrorCode.WARMUP.toString());
                        mRecommendAdListener.onRecommendFailed(NativeErrorCode.EMPTY_AD_RESPONSE);
                        break;
                    case NO_FILL:
                        mRecommendAdListener.onRecommendFailed(NativeErrorCode.EMPTY_AD_RESPONSE);
                        break;
                    default:
                        mRecommendAdListener.onRecommendFailed(NativeErrorCode.UNSPECIFIED);
                }
            } else {
                mRecommendAdListener.onRecommendFailed(NativeErrorCode.UNSPECIFIED);
            }
        }
    }

    /**
     * Cancel is skipped if the request is already canceled. Either way the reference is dropped,
     * so destroy will not cancel it again.
     */
    private void setNotLoading() {
        mIsLoading = false;
        if (mBradeMexRecommendationRequest != null) {
            if (!mBradeMexRecommendationRequest.isCanceled()) {
                mBradeMexRecommendationRequest.cancel();
            }
            mBradeMexRecommendationRequest = null;
        }
    }

    private boolean isNetworkAvailable() {
        Context context = getContextOrDestroy();
        if (context == null) {
            return false;
        }
        return DeviceUtils.isNetworkAvailable(context);
    }

    /**
     * Pairs a loaded ad with its response by comparing the ad's title with each JSON body's title
     * field, and the first equal title wins. Two responses with the same title therefore both map
     * to the first one. Non-static ads, a null ad title and unmatched titles all give -1.
     */
    private int searchForResponseIndex(final ArrayList<AdResponse> list, final BaseNativeAd baseNativeAd) {
        String title = null;
        if (baseNativeAd instanceof StaticNativeAd) {
            StaticNativeAd staticNativeAd = (StaticNativeAd) baseNativeAd;
            title = staticNativeAd.getTitle();
        } else {
            // NOTE: support staticNativeAd only
            return -1;
        }

        int index = -1;
        for (int i = 0; i < list.size(); i ++) {
            final JSONObject jsonBody = list.get(i).getJsonBody();
            if (jsonBody != null && jsonBody.optString("title", "").equals(title)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Acts as the lifetime check for the entry points: once the context has been collected, each
     * call that finds it gone runs destroy and returns null, and the caller stops.
     */
    @Nullable
    private Context getContextOrDestroy() {
        final Context context = mContext.get();
        if (context == null) {
            destroy();
            BradeMexLog.d("Weak reference to Context in BradeMexRecommendation became null. " +
                    "This instance of BradeMexRecommendation is destroyed and No more requests will be processed.");
        }
        return context;
    }

    /**
     * After the weak reference is cleared, every later getContextOrDestroy returns null, so loads
     * and ad callbacks that arrive afterwards stop early. Dropping the listener means no result or
     * failure is reported after destruction.
     */
    public void destroy() {
        mContext.clear();
        if (mBradeMexRecommendationRequest != null) {
            mBradeMexRecommendationRequest.cancel();
            mBradeMexRecommendationRequest = null;
        }
        mRecommendAdListener = null;
    }

}
