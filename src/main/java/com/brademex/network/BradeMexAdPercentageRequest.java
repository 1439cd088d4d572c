/*
 * Fetches the network percentages of one ad unit through DroiCloud and turns the reply into a
 * BradeMexAdPercentage. The constructor snapshots device, operator and location data into a
 * PercentageRequest. performRequest posts that object with DroiCloud.callRestApi and wraps the
 * decoded BradeMexServerResponse in a NetworkResponse along with the call's elapsed time.
 * parseNetworkResponse checks status, message and results, then hands the results to
 * BradeMexAdPercentage.setConfigure. deliverResponse passes a parsed result on, and the same
 * Listener receives failures through its inherited error callback.
 */
package com.brademex.network;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.brademex.common.BradeMex;
import com.brademex.common.BradeMexInit;
import com.brademex.common.ClientMetadata;
import com.brademex.common.LocationService;
import com.brademex.common.logging.BradeMexLog;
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

import org.json.JSONException;

public class BradeMexAdPercentageRequest extends Request<BradeMexAdPercentage> implements BradeMexCloudCodeInterface {
    private final Context mContext;
    private final Listener mListener;
    /**
     * Built once in the constructor and never replaced; performRequest returns null if it is
     * absent.
     */
    private PercentageRequest mPercentageRequest;

    static {
        // Runs once when the class loads, so both DroiObject subclasses are registered with
        // BradeMexInit before a request is built or a response is decoded.
        BradeMexLog.d("BradeMexPercentageRequest static initial");
        BradeMexInit.registerCustomClass(PercentageRequest.class);
        BradeMexInit.registerCustomClass(BradeMexServerResponse.class);
    }

    public BradeMexAdPercentageRequest(Context context, String adUnitId, Listener listener) {
        // Method.GET and a null URL go to the base Request because performRequest sends the call
        // through DroiCloud rather than to a URL.
        super(Method.GET, null, listener);

        mContext = context;
        mListener = listener;

        // Extract the necessary fields from ClientMetadata.java
        // The request body is a snapshot of ClientMetadata and location taken at construction, not
        // when performRequest runs.
        mPercentageRequest = new PercentageRequest(mContext, adUnitId);
    }

    @Override
    public NetworkResponse performRequest() throws NullPointerException, ConnectException {
        if (mPercentageRequest == null) {
            BradeMexLog.e("No percentage request in performRequest");
            return null;
        }

        BradeMexLog.d(mPercentageRequest.toString());

        BradeMexServerResponse response = null;
        DroiError error = new DroiError();
        final long before = SystemClock.elapsedRealtime();
        // Synchronous call. The reply is decoded into BradeMexServerResponse and error is filled
        // in place, so the state of error, not the returned object, decides which branch follows.
        response = DroiCloud.callRestApi("YOUR_DROI_API_KEY", TARGET_SERVICE_URL, DroiCloud.Method.POST, mPercentageRequest, BradeMexServerResponse.class, error);
        // elapsedRealtime is a monotonic clock, so wall-clock changes during the call do not
        // distort the time carried in the NetworkResponse.
        final long elapsed = SystemClock.elapsedRealtime() - before;

        if (error.isOk()) {
            // An OK call with no body or no results still counts as a failure and surfaces as
            // NullPointerException.
            if (response == null || response.results == null) {
                BradeMexLog.e(this.getClass().getSimpleName() + " failed: response is null");
                throw new NullPointerException();
            }

            BradeMexResultsUtils.printDroiObject(response.results, "(" + this.getClass().getSimpleName() + " result)");

            // The DroiError code becomes the status code, which parseNetworkResponse compares with
            // 0.
            return new NetworkResponse(error.getCode(), response, null, false, elapsed);
        } else {
            BradeMexLog.e(this.getClass().getSimpleName() + " failed error code: " + error.getCode() + " " + error.toString());
            // Any DroiError that is not OK reaches the caller as ConnectException; its code is
            // only logged.
            throw new ConnectException();
        }
    }

    @Override
    protected Response<BradeMexAdPercentage> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode != 0) {
            // A non-zero status code means the request failed.
            return Response.error(new VolleyError(response));
        }

        DroiObject droiObject = null;

        // Any other decoded type falls to the BAD_HEADER_DATA error at the end.
        if (response.dataDroiObject instanceof BradeMexServerResponse) {
            BradeMexServerResponse serverResponse = (BradeMexServerResponse) response.dataDroiObject;

            // The server reports an unknown ad unit through the message text rather than a status,
            // and this check runs before results are read.
            if (serverResponse.message.equalsIgnoreCase(ADUNIT_ID_NOT_FOUND)) {
                return Response.error(new BradeMexNetworkError(RESPONSE_CHECK_AD_ID_VALID, BradeMexNetworkError.Reason.BAD_BODY));
            }
            droiObject = serverResponse.results;

            if (droiObject == null) {
                return Response.error(new VolleyError("Empty ordering response",new JSONException("Empty response")));
            }

            BradeMexAdPercentage percentage = new BradeMexAdPercentage();
            try {
                // A false return, meaning aduuid or list was missing, maps to an empty-response
                // error, and a JSONException maps to a parsing error. Other exceptions, such as
                // the ClassCastException setConfigure throws for a non-Map item, are not caught
                // here.
                if (percentage.setConfigure(mContext, droiObject)) {
                    return Response.success(percentage, null);
                } else {
                    return Response.error(new VolleyError("Empty Ad Percentage response", new JSONException("Empty Ad Percentage response")));
                }
            } catch (JSONException e) {
                return Response.error(new VolleyError("JSON Parsing Error", e));
            }

        } else
            return Response.error(new BradeMexNetworkError(RESPONSE_BAD_CLASS_FORMAT, BradeMexNetworkError.Reason.BAD_HEADER_DATA));

    }

    @Override
    protected void deliverResponse(BradeMexAdPercentage response) {
        mListener.onSuccess(response);
    }

    /**
     * Extends the error listener so one object handles both outcomes; BradeMexAdPercentageSource
     * implements it and retries on error.
     */
    public interface Listener extends Response.ErrorListener {
        void onSuccess(BradeMexAdPercentage response);
    }

    /**
     * Request body sent by performRequest. Every value is fixed at construction, and toString is
     * logged before each call.
     */
    private static class PercentageRequest extends DroiObject {
        @DroiExpose
        String db_action;

        @DroiExpose
        String dv_id;

        @DroiExpose
        String gp_id;

        @DroiExpose
        String ch_no;

        @DroiExpose
        String cu_no;

        @DroiExpose
        String br_no;

        @DroiExpose
        String adunit_id;

        @DroiExpose
        String cty_iso;

        @DroiExpose
        String ma;

        @DroiExpose
        String mo;

        @DroiExpose
        double lo;

        @DroiExpose
        double la;

        @DroiExpose
        String mcc;

        @DroiExpose
        String mnc;

        @DroiExpose
        String ip;

        @DroiExpose
        String conn_type;

        @DroiExpose
        String u_agent;

        PercentageRequest(final Context context, final String adUnitId) {
            // Fixed action value sent with every request of this class.
            db_action = "network_percentage";

            ClientMetadata clientMetadata = ClientMetadata.getInstance(context);

            adunit_id = adUnitId;

            ma = clientMetadata.getDeviceManufacturer();
            mo = clientMetadata.getDeviceModel();

            String networkOperator = clientMetadata.getNetworkOperator();
            // Up to the first three characters of the operator string become mcc and the rest
            // become mnc. "310260" gives "310" and "260", "31" gives "31" and "", and a null
            // operator gives "" for both.
            mcc = networkOperator == null ? "" : networkOperator.substring(0, mccPortionLength(networkOperator));
            mnc = networkOperator == null ? "" : networkOperator.substring(mccPortionLength(networkOperator));

            cty_iso = clientMetadata.getIsoCountryCode();
            dv_id = clientMetadata.getAndroidId();
            gp_id = clientMetadata.getGPId();

            cu_no = clientMetadata.getCustomerNo();
            ch_no = clientMetadata.getChannelNo();
            br_no = clientMetadata.getBrandNo();

            Location location = LocationService.getLastKnownLocation(context,
                    BradeMex.getLocationPrecision(),
                    BradeMex.getLocationAwareness());

            // With no known location both coordinates are sent as 0.0, which looks the same as a
            // real position at 0,0.
            if (location == null) {
                la = 0.0;
                lo = 0.0;
            } else {
                la = location.getLatitude();
                lo = location.getLongitude();
            }

            ip = clientMetadata.getIPv4Address();
            conn_type = clientMetadata.getActiveNetworkTypeString();
            u_agent = clientMetadata.getWebViewUserAgent();
        }

        /**
         * Capped at the string length so substring never reads past the end of a short operator
         * string.
         */
        private int mccPortionLength(String networkOperator) {
            return Math.min(3, networkOperator.length());
        }

        @Override
        public String toString() {
            // Logged in full by performRequest, including the device and advertising id values.
            return "PercentageRequest Log\n" +
                    "db_action: " + db_action + "\n" +
                    "dv_id: " + dv_id + "\n" +
                    "gp_id: " + gp_id + "\n" +
                    "ch_no: " + ch_no + "\n" +
                    "cu_no: " + cu_no + "\n" +
                    "br_no: " + br_no + "\n" +
                    "adunit_id: " + adunit_id + "\n" +
                    "cty_iso: " + cty_iso + "\n" +
                    "ma: " + ma + "\n" +
                    "mo: " + mo + "\n" +
                    "lo: " + lo + "\n" +
                    "la: " + la + "\n" +
                    "mcc: " + mcc + "\n" +
                    "mnc: " + mnc + "\n" +
                    "ip: " + ip + "\n" +
                    "conn_type: " + conn_type + "\n" +
                    "u_agent: " + u_agent;
        }
    }
}
