/*
 * Fetches an ad unit's native ad positioning from a cloud service and turns it into a client
 * positioning object. performRequest posts a PositionRequest body carrying the ad unit id through
 * DroiCloud and wraps the returned BradeMexServerResponse in a NetworkResponse.
 * parseNetworkResponse checks that wrapper and hands its results object to parseDroiObject, which
 * reads the fixed-position array and the repeating interval and fills a BradeMexClientPositioning
 * through parseFixedJson and parseRepeatingJson. A successful parse reaches the caller through
 * deliverResponse, and each failure becomes an error Response instead.
 */
package com.brademex.nativeads;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.brademex.common.BradeMexInit;
import com.brademex.common.VisibleForTesting;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.network.BradeMexNetworkError;
import com.brademex.network.BradeMexResultsUtils;
import com.brademex.volley.NetworkResponse;
import com.brademex.volley.Request;
import com.brademex.volley.Response;
import com.brademex.volley.VolleyError;
import com.brademex.volley.toolbox.BradeMexCloudCodeInterface;
import com.droi.sdk.DroiError;
import com.droi.sdk.core.DroiCloud;
import com.droi.sdk.core.DroiExpose;
import com.droi.sdk.core.DroiObject;

import java.net.ConnectException;

import org.json.JSONArray;
import org.json.JSONException;

class BradeMexPositioningRequest extends Request<BradeMexNativeAdPositioning.BradeMexClientPositioning> implements BradeMexCloudCodeInterface {

    /**
     * Body sent by the cloud call, built once in the constructor; getAdUnitId also reads its ad
     * unit id.
     */
    private final PositionRequest mPositionRequest;

    private final Response.Listener<BradeMexNativeAdPositioning.BradeMexClientPositioning> mListener;

    private static final String FIXED_KEY = "ad_positions_fixed";

    private static final String SECTION_KEY = "section";

    private static final String POSITION_KEY = "position";

    private static final String REPEATING_KEY = "ad_positions_repeating";

    private static final String INTERVAL_KEY = "interval";

    /**
     * Upper bound for both a fixed position and the repeating interval: 1 << 16 is 65536, and the
     * bound is inclusive, so 65536 passes and 65537 is rejected.
     */
    private static final int MAX_VALUE = 1 << 16;

    static {
        BradeMexLog.d("BradeMexPositionRequest static initial");

        // Runs once, when the class loads and before any request is built, for both the request
        // body type and the response type that DroiCloud.callRestApi is given.
        BradeMexInit.registerCustomClass(PositionRequest.class);
        BradeMexInit.registerCustomClass(BradeMexServerResponse.class);
    }

    BradeMexPositioningRequest(final String adUnitId, final Response.Listener<BradeMexNativeAdPositioning.BradeMexClientPositioning> listener, final Response.ErrorListener errorListener) {
        // performRequest does not read the method or the null URL given to the superclass, because
        // it sends its own POST through DroiCloud.
        super(Method.GET, null, errorListener);

        mListener = listener;
        mPositionRequest = new PositionRequest(adUnitId);
    }

    @Override
    public NetworkResponse performRequest() throws NullPointerException, ConnectException {
        // Check if request has data
        if (mPositionRequest == null) {
            BradeMexLog.e("No position request in performRequest");
            return null;
        }
        BradeMexLog.d("Positioning request of task: " + mPositionRequest.db_action + ", ad unit id: " + mPositionRequest.adunit_id);

        BradeMexServerResponse result = null;
        // The cloud call reports failure through this DroiError rather than by throwing, so the
        // error is checked before the result.
        DroiError error = new DroiError();

        // Start time for the elapsed value stored in the NetworkResponse.
        long start = SystemClock.elapsedRealtime();
        result = DroiCloud.callRestApi("YOUR_DROI_API_KEY", TARGET_SERVICE_URL, DroiCloud.Method.POST,
                mPositionRequest, BradeMexServerResponse.class, error);
        if (error.isOk()) {
            if (result != null && result.results != null) {
                BradeMexResultsUtils.printDroiObject(result.results, "(" + getClass().getSimpleName() + " result)");
                // The code of the successful DroiError is passed on as the status code, and
                // parseNetworkResponse accepts only a status of 0.
                return new NetworkResponse(error.getCode(), result, null, false, SystemClock.elapsedRealtime() - start);
            } else {
                BradeMexLog.e(getClass().getSimpleName() + " failed: null pointer");
                // A call that succeeds but carries no results is reported by throwing, not by
                // returning a response.
                throw new NullPointerException();
            }
        } else {
            BradeMexLog.e(getClass().getSimpleName() + " failed error code: " + error.getCode() + " " + error.toString());
            throw new ConnectException();
        }
    }

    @Override
    protected void deliverResponse(final BradeMexNativeAdPositioning.BradeMexClientPositioning response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<BradeMexNativeAdPositioning.BradeMexClientPositioning> parseNetworkResponse(
            final NetworkResponse response) {
        // Any nonzero status becomes a generic VolleyError before the payload is looked at.
        if (response.statusCode != 0)
            return Response.error(new VolleyError(response));

        BradeMexServerResponse positionResponse = null;
        DroiObject droiResponse = null;
        if (response.dataDroiObject instanceof  BradeMexServerResponse) {
            positionResponse = (BradeMexServerResponse) response.dataDroiObject;

            // The message is compared ignoring case, and a match yields a bad-body
            // BradeMexNetworkError even when results are present.
            if (positionResponse.message.equalsIgnoreCase(ADUNIT_ID_NOT_FOUND)) {
                return Response.error(new BradeMexNetworkError(RESPONSE_CHECK_AD_ID_VALID,
                        BradeMexNetworkError.Reason.BAD_BODY));
            }

            droiResponse = positionResponse.results;
            if (droiResponse == null) {
                return Response.error(new VolleyError("Empty positioning response",
                        new JSONException("Empty response")));
            }
        } else {
            // Any payload that is not an BradeMexServerResponse is treated as bad header data.
            return Response.error(new BradeMexNetworkError(RESPONSE_BAD_CLASS_FORMAT,
                    BradeMexNetworkError.Reason.BAD_HEADER_DATA));
        }

        // Parse failures become VolleyError with the JSONException as cause; BradeMexNetworkError
        // is passed on unchanged.
        try {
            return Response.success(parseDroiObject(droiResponse), null);
        } catch (JSONException e) {
            return Response.error(new VolleyError("JSON Parsing Error", e));
        } catch (BradeMexNetworkError e) {
            return Response.error(e);
        }
    }

    // Both the fixed positions and the repeating interval are required.
    @NonNull
    @VisibleForTesting
    BradeMexNativeAdPositioning.BradeMexClientPositioning parseDroiObject(@NonNull DroiObject droiResponse) throws JSONException, BradeMexNetworkError {
        JSONArray fixedAdPositions = BradeMexResultsUtils.extractJSONArrayBrademexResult(droiResponse, FIXED_KEY);
        Integer repeatingInterval = BradeMexResultsUtils.extractIntBrademexResult(droiResponse, REPEATING_KEY);

        if (fixedAdPositions == null || repeatingInterval == null) {
            throw new JSONException("Must contain fixed or repeating positions");
        }

        BradeMexNativeAdPositioning.BradeMexClientPositioning positioning = new BradeMexNativeAdPositioning.BradeMexClientPositioning();
        // Fixed positions are added before the interval is checked, so an invalid interval still
        // throws after the object has been partly filled, and that object is never returned.
        parseFixedJson(fixedAdPositions, positioning);
        parseRepeatingJson(repeatingInterval, positioning);

        for (int i = 0; i < positioning.getFixedPositions().size(); i ++) {
            BradeMexLog.i("BradeMexClientPositioning fix: " + positioning.getFixedPositions().get(i));
        }

        BradeMexLog.i("BradeMexClientPositioning repeating: " + positioning.getRepeatingInterval());

        return positioning;
    }

    private void parseFixedJson(@NonNull JSONArray fixedJson, @NonNull BradeMexNativeAdPositioning.BradeMexClientPositioning mutableClientPositioning) throws JSONException {
        for (int i = 0; i < fixedJson.length(); i++) {
            // getInt throws a JSONException for an entry it cannot read as an int, and
            // parseNetworkResponse turns that into a VolleyError.
            int position = fixedJson.getInt(i);

            // Accepts 0 through 65536. For example, [0, 5, 65536] is kept whole, while a -1
            // anywhere aborts the parse.
            if (position < 0 || position > MAX_VALUE) {
                throw new JSONException("Invalid position " + position + " in JSON response");
            }

            mutableClientPositioning.addFixedPosition(position);
        }
    }

    private void parseRepeatingJson(@NonNull Integer repeatingInterval,
                                    @NonNull BradeMexNativeAdPositioning.BradeMexClientPositioning mutableClientPositioning) throws JSONException {
        // Accepts 2 through 65536 inclusive, so an interval of 1, 0 or anything negative throws,
        // and so does 65537.
        if (repeatingInterval < 2 || repeatingInterval > MAX_VALUE) {
            throw new JSONException("Invalid interval " + repeatingInterval + " in JSON response");
        }
        mutableClientPositioning.enableRepeatingPositions(repeatingInterval);
    }

    public String getAdUnitId() {
        return mPositionRequest.adunit_id;
    }

    private static class PositionRequest extends DroiObject {
        @DroiExpose
        String db_action = "adunit_config";
        @DroiExpose
        String adunit_id;

        PositionRequest(String adunit_id) {
            this.adunit_id = adunit_id;
        }
    }
}
