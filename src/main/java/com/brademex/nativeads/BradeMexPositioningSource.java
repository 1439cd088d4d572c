/*
 * Fetches one ad unit's native ad positioning through the SDK's request queue and forwards the
 * result or the failure to a PositioningListener. Only the latest request is kept, because each
 * loadPositions cancels the previous one. The two anonymous listeners adapt the queue's callbacks
 * to the two PositioningListener methods.
 */
package com.brademex.nativeads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brademex.common.logging.BradeMexLog;
import com.brademex.network.Networking;
import com.brademex.volley.Response;
import com.brademex.volley.VolleyError;

/*
 * Loads the native ad positioning of an ad unit from the ad server and passes it on.
 */
public class BradeMexPositioningSource {
    @NonNull private final Context mContext;
    @Nullable private BradeMexPositioningRequest mRequest;

    public BradeMexPositioningSource(@NonNull final Context context) {
        mContext = context;
    }

    public void loadPositions(@NonNull final String adUnitId, @NonNull final PositioningListener listener) {
        // Cancel any in-flight request before it is replaced by the one for the new ad unit.
        if (mRequest != null) {
            mRequest.cancel();
        }
        // The listener is captured per call, so each request reports to the listener it was made
        // with.
        mRequest = new BradeMexPositioningRequest(adUnitId,
                new Response.Listener<BradeMexNativeAdPositioning.BradeMexClientPositioning>() {
                    @Override
                    public void onResponse(BradeMexNativeAdPositioning.BradeMexClientPositioning positioning) {
                        listener.onLoad(positioning);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // getMessage may return null, which the concatenation prints as "null".
                        BradeMexLog.e("Native ad positioning request failed. Result: " + error.getMessage());
                        listener.onFailed();
                    }
                });
        // Adding the request to the queue starts it; the result comes back through the listeners
        // above.
        Networking.getRequestQueue(mContext).add(mRequest);
    }

    public interface PositioningListener {
        void onLoad(@NonNull BradeMexNativeAdPositioning.BradeMexClientPositioning positioning);

        void onFailed();
    }
}
