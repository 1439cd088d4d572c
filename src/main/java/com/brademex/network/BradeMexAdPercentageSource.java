/*
 * Runs the percentage fetch for one ad unit at a time as a chain of callbacks. loadPercentage
 * cancels any pending request and retry, then requestPercentageInternal fetches advertising info.
 * The GpsHelper listener then builds a BradeMexAdPercentageRequest and adds it to the shared
 * queue, whether that fetch succeeded, failed or could not reach its server. The volley listener
 * routes success to handleSuccess, which caches the result before calling onLoad, and routes
 * errors to handleFailure, which schedules a retry through mRetryHandler or gives up. mListener
 * holds the caller until a result or a final failure is delivered, and is then cleared.
 */
package com.brademex.network;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brademex.common.ClientMetadata;
import com.brademex.common.GpsHelper;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.common.util.BradeMexCacheUtils;
import com.brademex.common.util.DeviceUtils;
import com.brademex.mobileads.BradeMexErrorCode;
import com.brademex.volley.RequestQueue;
import com.brademex.volley.VolleyError;

/*
* Loads the ad network percentages of an ad unit from the ad server and passes them on.
* Failed requests are retried with exponential backoff; after that the cached percentages are used, if any.
*/
public class BradeMexAdPercentageSource {
    // Request-level constants
    private static final double DEFAULT_RETRY_TIME_MILLISECONDS = 1000;  // ms
    /**
     * Retrying stops once the next delay would reach this value. With a 1000 ms base and factor 2
     * that allows delays of 1000 and 2000 ms, so each load makes at most three attempts.
     */
    private static final int MAXIMUM_RETRY_TIME_MILLISECONDS = 3000;  // ms
    private static final double EXPONENTIAL_BACKOFF_FACTOR = 2;

    @NonNull  final private Context mContext;

    @Nullable  private String mAdUnitId;
    @Nullable private BradeMexAdPercentageRequest mBrademexRequest;
    @Nullable private PercentageListener mListener;

    // Used to retry failed percentage requests.
    @NonNull private final Handler mRetryHandler;
    @NonNull private final Runnable mRetryRunnable;
    /**
     * Number of retries already scheduled. It sets the next delay and is reset by a new load or by
     * a success.
     */
    private int mRetryCount;

    public BradeMexAdPercentageSource(@NonNull final Context context) {
        mContext = context;
        // The no-argument Handler binds to the constructing thread's Looper, so retries run on
        // that thread, and the constructor needs a thread that has a Looper.
        mRetryHandler = new Handler();
        // Each retry starts over from the advertising info fetch, not just from the network
        // request.
        mRetryRunnable = new Runnable() {
            @Override
            public void run() {
                requestPercentageInternal();
            }
        };
    }

    public void loadPercentage(@NonNull final String adUnitId,
                            @NonNull final PercentageListener listener) {
        // Stores the listener being passed in, so that we can notify whoever that is when we've finished fetching.
        // This is reset to null when the fetch is completed.
        if(mBrademexRequest != null) {
            // Cancelled first so a reply meant for the previous load does not reach the shared
            // volley listener, and through it the new caller.
            mBrademexRequest.cancel();
            mBrademexRequest = null;
        }

        if (mRetryCount > 0) {
            // A pending retry would otherwise fire later and send a second request for the new ad
            // unit.
            mRetryHandler.removeCallbacks(mRetryRunnable);
            mRetryCount = 0;
        }

        mAdUnitId = adUnitId;
        mListener = listener;
        requestPercentageInternal();
    }

    private void requestPercentageInternal() {
        // Every attempt starts here, retries included.
        GpsHelper.fetchAdvertisingInfoAsync(mContext, mGpsHelperListener);
    }

    private final BradeMexAdPercentageRequest.Listener mVolleyListener =
            new BradeMexAdPercentageRequest.Listener() {
                @Override
                public void onSuccess(BradeMexAdPercentage response) {
                    handleSuccess(response);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    BradeMexLog.e("Native ad percentage request failed. Result: " + volleyError.getMessage());

                    // A missing connection gets an extra log line only when all three hold: the
                    // error is not a BradeMexNetworkError or has reason WARMING_UP, it carries no
                    // network response, and the device reports no network. In every case the error
                    // then goes to handleFailure.
                    if ((!(volleyError instanceof BradeMexNetworkError) || ((BradeMexNetworkError) volleyError).getReason()
                            .equals(BradeMexNetworkError.Reason.WARMING_UP))
                            && volleyError.networkResponse == null
                            && !DeviceUtils.isNetworkAvailable(mContext)) {
                        BradeMexLog.e(BradeMexErrorCode.NO_CONNECTION.toString());
                    }

                    handleFailure();
                }
            };

    @NonNull private GpsHelper.GpsHelperListener mGpsHelperListener =
            new GpsHelper.GpsHelperListener() {
                @Override
                public void onFetchAdInfoCompleted() {
                    // We're ready to make the ad request.
                    final ClientMetadata clientMetadata = ClientMetadata.getInstance();
                    // mAdUnitId is read when the fetch completes, so the most recent
                    // loadPercentage call decides the ad unit.
                    mBrademexRequest = new BradeMexAdPercentageRequest(mContext, mAdUnitId, mVolleyListener);
                    BradeMexLog.d("Loading percentage from ad unit id: " + mAdUnitId + ", " + clientMetadata.getGPId());

                    final RequestQueue requestQueue = Networking.getRequestQueue(mContext);
                    requestQueue.add(mBrademexRequest);
                }

                @Override
                public void onFetchAdInfoFailed() {
                    BradeMexLog.e("Failed to load Google Play ID");
                    // A failed advertising id fetch does not block the request; the request is
                    // sent anyway.
                    onFetchAdInfoCompleted();
                }

                @Override
                public void onFetchAdInfoServerUnreached() {
                    BradeMexLog.e("Failed to load Google Play ID since server is unreachable");
                    onFetchAdInfoCompleted();
                }
            };

    private void handleSuccess(@NonNull final BradeMexAdPercentage percentage) {
        if (mListener != null) {
            // Cached under the ad unit id only while a listener is waiting, and handleFailure
            // later falls back to this copy.
            BradeMexCacheUtils.saveSerializableObjectToCache(mContext, BradeMexAdPercentage.ADZODIACADORDERING_CACHE_FILE_NAME, mAdUnitId, percentage);
            mListener.onLoad(percentage);
        }
        // Cleared so a late or duplicate reply cannot notify the caller a second time.
        mListener = null;
        mRetryCount = 0;
    }

    private void handleFailure() {
        // Trace: a count of 0 gives 1000 ms and a count of 1 gives 2000 ms, and both are retried;
        // a count of 2 gives 4000 ms, which ends the retries.
        double delay = DEFAULT_RETRY_TIME_MILLISECONDS * Math.pow(EXPONENTIAL_BACKOFF_FACTOR, mRetryCount);
        if (((int) delay) >= MAXIMUM_RETRY_TIME_MILLISECONDS) {
            if (mListener != null) {
                // Reads the copy that handleSuccess last saved for this ad unit.
                Object percentage = BradeMexCacheUtils.getSerializableObjectFromCache(mContext, BradeMexAdPercentage.ADZODIACADORDERING_CACHE_FILE_NAME, mAdUnitId);
                // Show ad percentage from cache.
                if ((percentage != null) && (percentage instanceof BradeMexAdPercentage)) {
                    mListener.onLoad((BradeMexAdPercentage) percentage);
                    return;
                }

                // Reached only when the cache holds nothing for the ad unit or holds an object of
                // another type.
                mListener.onFailed();
            }
            // mRetryCount keeps its final value here; the next loadPercentage resets it.
            mListener = null;
            return;
        }

        BradeMexLog.e("Error downloading percentage information: delay " + ((int)delay));

        mRetryCount++;
        // Posted rather than run directly, so the retry waits the computed delay on
        // mRetryHandler's thread.
        mRetryHandler.postDelayed(mRetryRunnable, (int) delay);
    }

    private void handleFailureGPId() {
        // Uses the same backoff as handleFailure and shares mRetryCount. Once the delays run out,
        // it sends the request through the failed-fetch path without an advertising id.
        double delay = DEFAULT_RETRY_TIME_MILLISECONDS * Math.pow(EXPONENTIAL_BACKOFF_FACTOR, mRetryCount);
        if (((int) delay) >= MAXIMUM_RETRY_TIME_MILLISECONDS) {
            mGpsHelperListener.onFetchAdInfoFailed();
            return;
        }

        BradeMexLog.e("handleFailureGPId(): delay " + ((int)delay));

        mRetryCount++;
        mRetryHandler.postDelayed(mRetryRunnable, (int) delay);
    }

    /**
     * onLoad may receive fresh or cached percentages. onFailed is called only when retries run out
     * and no cached copy exists.
     */
    public interface PercentageListener {
        public void onLoad(@NonNull final BradeMexAdPercentage percentage);
        public void onFailed();
    }
}
