/*
 * Builds a native-ad recommendation request, posts it to a cloud REST service and turns the reply
 * into a list of ad responses. The constructor collects device, network, location and keyword data
 * into a RecommendationRequest object. performRequest posts that object synchronously through
 * DroiCloud and wraps the typed reply, with the elapsed time, in a NetworkResponse.
 * parseNetworkResponse checks the status, reply class and message, stores the aduuid, and builds
 * one AdResponse per list entry, which deliverResponse hands to the listener. withKeywords only
 * affects what is sent if it is called before performRequest.
 */
package com.brademex.nativeads;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.brademex.common.AdFormat;
import com.brademex.common.BradeMex;
import com.brademex.common.BradeMexInit;
import com.brademex.common.ClientMetadata;
import com.brademex.common.LocationService;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.mobileads.AdTypeTranslator;
import com.brademex.network.AdResponse;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BradeMexRecommendationRequest extends Request<ArrayList<AdResponse>> implements BradeMexCloudCodeInterface {
    @NonNull private final AdFormat mAdFormat;
    private final String mRcKey;
    private final RecommendationRequest mRecommendationRequest;
    private final Listener mListener;
    private final Context mContext;

    static {
        // Runs once, when the class is first loaded, so both custom DroiObject classes are
        // registered before any request object can be built or any reply decoded.
        BradeMexLog.d("BradeMexRecommendationRequest static initial");
        BradeMexInit.registerCustomClass(RecommendationRequest.class);
        BradeMexInit.registerCustomClass(BradeMexServerResponse.class);
    }

    /*
     * Instantiates a new Recommendation Request
     */
    public BradeMexRecommendationRequest(final Context context, String adUnitId, int n,
                                         Listener listener) {
        // The GET method and null URL only satisfy the Request constructor; the real call in
        // performRequest is a POST through DroiCloud.
        super(Method.GET, null, listener);
        mListener = listener;
        mContext = context;
        mAdFormat = AdFormat.NATIVE;
        mRcKey = adUnitId;
        // Device, network and location data are read once here, so later changes on the device are
        // not picked up by this request.
        mRecommendationRequest = new RecommendationRequest(context, mRcKey,n);
    }

    /**
     * Blocks until the cloud call returns. A successful call with no results throws
     * NullPointerException, and any cloud error throws ConnectException.
     */
    @Override
    public NetworkResponse performRequest() throws NullPointerException, ConnectException {
        if (mRecommendationRequest == null) {
            BradeMexLog.e("No recommendation request in performRequest");
            return null;
        }

        BradeMexLog.d(mRecommendationRequest.toString());

        // The call fills in the DroiError; isOk decides which branch runs, not whether response is
        // null.
        BradeMexServerResponse response = null;
        DroiError error = new DroiError();
        // elapsedRealtime is monotonic, so the measured duration is not affected by wall-clock
        // changes.
        final long requestStart = SystemClock.elapsedRealtime();
        response = DroiCloud.callRestApi("YOUR_DROI_API_KEY", TARGET_SERVICE_URL, DroiCloud.Method.POST, mRecommendationRequest,
                BradeMexServerResponse.class, error);
        if (error.isOk()) {
            if (response == null || response.results == null) {
                BradeMexLog.e(getClass().getSimpleName() + " failed: response is null.");
                throw new NullPointerException();
            }
            BradeMexResultsUtils.printDroiObject(response.results, "(" + getClass().getSimpleName() + " result)");
            // The DroiError code becomes the status code that parseNetworkResponse checks against
            // 0 before reading the reply.
            return new NetworkResponse(error.getCode(), response, null, false, SystemClock.elapsedRealtime() - requestStart);
        } else {
            BradeMexLog.e(getClass().getSimpleName() + " failed error code: " + error.getCode() + " " + error.toString());
            throw new ConnectException();
        }
    }

    @Override
    protected Response<ArrayList<AdResponse>> parseNetworkResponse(NetworkResponse networkResponse) {
        // Any nonzero status is reported as a plain VolleyError, before the reply object is
        // examined.
        if (networkResponse.statusCode != 0) {
            return Response.error(new VolleyError(networkResponse));
        }

        DroiObject droiResponse = null;
        if (networkResponse.dataDroiObject instanceof BradeMexServerResponse) {
            BradeMexServerResponse recommendationResponse = (BradeMexServerResponse)networkResponse.dataDroiObject;
            // A message containing PROVIDE_PREFIX is reported as an invalid ad ID with a BAD_BODY
            // reason, even if results are present.
            if (recommendationResponse.message.contains(PROVIDE_PREFIX)) {
                return Response.error(new BradeMexNetworkError(RESPONSE_CHECK_AD_ID_VALID, BradeMexNetworkError.Reason.BAD_BODY));
            } else {
                droiResponse = recommendationResponse.results;
            }
        } else  {
            return Response.error(new BradeMexNetworkError(RESPONSE_BAD_CLASS_FORMAT, BradeMexNetworkError.Reason.BAD_HEADER_DATA));
        }

        if (droiResponse == null) {
            return Response.error(new VolleyError("Empty Ad response", new JSONException("Empty response")));
        }

        String aduuid = BradeMexResultsUtils.extractStringBrademexResult(droiResponse, "aduuid");
        // Each list entry is a map of fields for one recommended ad.
        ArrayList<Map> list = (ArrayList) BradeMexResultsUtils.extractObjectBrademexResult(droiResponse, "list");

        // An empty list is reported as NO_FILL, not as a parse failure.
        if (list.size() == 0) {
            return Response.error(new BradeMexNetworkError(RESPONSE_NO_AD, BradeMexNetworkError.Reason.NO_FILL));
        }

        // The aduuid is saved before any entry is parsed, so it stays stored even if a later entry
        // fails JSON decoding and the whole response becomes an error.
        ArrayList<AdResponse> adResponses = new ArrayList<>();
        /* save aduuid to ClientMetadata */
        ClientMetadata.getInstance(mContext).setAdUUId(aduuid);

        for (int i = 0; i < list.size(); i++) {
            // A builder per entry, so the JSON body, set only for "json" and "json_video" types,
            // is not carried over to a later entry.
            final AdResponse.Builder builder = new AdResponse.Builder();
            // Each entry map is wrapped in a JSONObject so that the opt getters can apply defaults
            // to missing keys.
            JSONObject rcJson = new JSONObject(list.get(i));
            String adTypeString = rcJson.optString("adtype");
            builder.setAdType(adTypeString);

            String networkId = rcJson.optString("network_id");
            builder.setNetworkId(networkId);

            String pkgName = rcJson.optString("pkg_name");
            final String title = rcJson.optString("title");

            final Map<String, String> map = new HashMap<String, String>();
            if (title != null) {
                map.put("com_adzoidac_ad_title", title);
            }
            if (pkgName != null) {
                map.put("com_adzoidac_ad_package_name", pkgName);
            }
            builder.setServerExtras(map);

            // A missing refreshtime defaults to 30 seconds, so the builder gets 30000 ms; a value
            // of 45 gives 45000 ms.
            final int refreshTimeSeconds = rcJson.optInt("refreshtime", 30);
            final int refreshTimeMilliseconds = refreshTimeSeconds * 1000;
            builder.setRefreshTimeMilliseconds(refreshTimeMilliseconds);

            /* the raw ad content is kept as the response body */
            builder.setResponseBody(rcJson.optString("ad-instance-content"));

            // For these two types the content must parse as a JSON object. If it does not, the
            // error discards every entry built so far, not just this one.
            if ("json".equals(adTypeString) || "json_video".equals(adTypeString)) {
                try {
                    builder.setJsonBody(rcJson.getJSONObject("ad-instance-content"));
                } catch (JSONException exception) {
                    return Response.error(new BradeMexNetworkError(
                            "Failed to decode body JSON for native ad format", exception, BradeMexNetworkError.Reason.BAD_BODY));
                }
            }

            /* Every recommendation uses the native custom event */
            final String adapter = AdTypeTranslator.CustomEventType.BRADEMEX_NATIVE.toString();
            // Every entry gets the same native custom event class, whatever its adtype.
            builder.setCustomEventClassName(adapter);

            adResponses.add(builder.build());
        }

        // A null cache entry is passed, so the result comes with no cache metadata.
        return Response.success(adResponses, null);
    }

    @Override
    protected void deliverResponse(ArrayList<AdResponse> response) {
        // Runs only for a successful parse; errors go to the listener through its ErrorListener
        // side.
        mListener.onSuccess(response);
    }

    /**
     * Keywords provide additional info to the ad server to help determine which ad is shown.
     */
    void withKeywords(String keywords) {
        // Replaces the keywords in the request body; the value must be set before performRequest
        // posts the object.
        mRecommendationRequest.withKeywords(keywords);
    }

    /**
     * Fields marked DroiExpose form the posted body, with each field name used as its key, so
     * renaming a field changes what the server receives.
     */
    private static class RecommendationRequest extends DroiObject {
        @DroiExpose
        String db_action = "recommend";
        @DroiExpose
        String rc_key;
        @DroiExpose
        String cty_iso;
        @DroiExpose
        String dv_id;
        @DroiExpose
        String gp_id;
        @DroiExpose
        String ma;
        @DroiExpose
        String mo;
        @DroiExpose
        String mcc;
        @DroiExpose
        String mnc;
        @DroiExpose
        String cu_no;
        @DroiExpose
        String ch_no;
        /**
         * lo and la stay 0 when no last known location is available, so the server cannot tell
         * that case apart from a real position at 0,0.
         */
        @DroiExpose
        double lo;
        @DroiExpose
        double la;
        @DroiExpose
        String ip;
        @DroiExpose
        String conn_type;
        @DroiExpose
        String kws;
        @DroiExpose
        int n;

        RecommendationRequest(final Context context, String rcKey, int n) {
            this.rc_key = rcKey;
            ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
            this.ma = clientMetadata.getDeviceManufacturer();
            this.mo = clientMetadata.getDeviceModel();
            String networkOperator = clientMetadata.getNetworkOperator();
            // The operator string is split after at most three characters: "310260" gives mcc
            // "310" and mnc "260", "12" gives mcc "12" and an empty mnc, and null gives two empty
            // strings.
            this.mcc = networkOperator == null ? "" : networkOperator.substring(0, mccPortionLength(networkOperator));
            this.mnc = networkOperator == null ? "" : networkOperator.substring(mccPortionLength(networkOperator));
            this.cty_iso = clientMetadata.getIsoCountryCode();
            this.dv_id = clientMetadata.getAndroidId();
            this.gp_id = clientMetadata.getGPId();
            this.cu_no = clientMetadata.getCustomerNo();
            this.ch_no = clientMetadata.getChannelNo();
            // The lookup uses the SDK-wide precision and awareness settings, so it can return null
            // even when the device has a fix.
            final Location location = LocationService.getLastKnownLocation(context, BradeMex.getLocationPrecision(), BradeMex.getLocationAwareness());
            if (location == null) {
                this.lo = 0;
                this.la = 0;
            } else {
                this.la = location.getLatitude();
                this.lo = location.getLongitude();
            }
            this.ip = clientMetadata.getIPv4Address();
            this.conn_type = clientMetadata.getActiveNetworkTypeString();
            // Keywords start empty and are only set by withKeywords.
            this.kws = "";
            this.n = n;
        }

        private int mccPortionLength(final String networkOperator) {
            // Clamping to the string length keeps both substring calls in range for operator codes
            // shorter than three characters, including an empty one.
            return Math.min(3, networkOperator.length());
        }


        /**
         * Keywords provide additional info to the ad server to help determine which ad is shown.
         */
        public void withKeywords(String keywords) {
            // Overwrites any earlier keywords instead of appending to them.
            this.kws = keywords;
        }

        @Override
        public String toString() {
            // Used only for the debug log in performRequest; it lists every posted field, one per
            // line.
            return "RecommendationRequest Log" + "\n"
                    + "db_action: " + db_action + "\n"
                    + "rc_key: " + rc_key + "\n"
                    + "dv_id: " + dv_id + "\n"
                    + "gp_id: " + gp_id + "\n"
                    + "ch_no: " + ch_no + "\n"
                    + "cu_no: " + cu_no + "\n"
                    + "cty_iso: " + cty_iso + "\n"
                    + "ma: " + ma + "\n"
                    + "mo: " + mo + "\n"
                    + "lo: " + lo + "\n"
                    + "la: " + la + "\n"
                    + "mcc: " + mcc + "\n"
                    + "mnc: " + mnc + "\n"
                    + "ip: " + ip + "\n"
                    + "conn_type: " + conn_type + "\n"
                    + "kws: " + kws + "\n"
                    + "n: " + n;
        }
    }

    /**
     * An interface for listening to asynchronous notifications from this request.
     */
    public interface Listener extends Response.ErrorListener {
        /**
         * Called when we have an Ad Server Response ready to process.
         *
         * @param adResponse The response from the BradeMex Ad Server.
         */
        void onSuccess(ArrayList<AdResponse> adResponse);
    }
}
