/*
 * Loads one ad either by posting a request object to a cloud REST service or, when the
 * configuration names an external network, by building an equivalent reply locally from that
 * configuration. performRequest wraps the reply in a NetworkResponse; parseNetworkResponse reads
 * the reply's results object into an AdResponse.Builder plus a map of server extras;
 * deliverResponse hands the built AdResponse to the listener. The static block registers the two
 * DroiObject subclasses when the class loads, before any instance builds or reads them.
 * performRequest needs a non-null configuration and throws before any network work without one.
 */
package com.brademex.network;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brademex.common.AdFormat;
import com.brademex.common.BradeMexInit;
import com.brademex.common.ClientMetadata;
import com.brademex.common.Preconditions;
import com.brademex.common.logging.BradeMexLog;
import com.brademex.common.util.Json;
import com.brademex.mobileads.AdTypeTranslator;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose transport is done by performRequest through DroiCloud, with the parsed AdResponse
 * passed on to the stored listener.
 */
public class BradeMexAdRequest extends Request<AdResponse>
        implements BradeMexCloudCodeInterface {
    @NonNull
    private final AdRequest.Listener mListener;
    @NonNull
    private final AdFormat mAdFormat;
    @Nullable
    private final String mAdUnitId;
    @NonNull
    private final Context mContext;

    /**
     * Only assigned in the non-external branch of performRequest, so it stays null for
     * external-network requests.
     */
    private BradeMexRequest mBrademexRequest;
    private final BradeMexAdPercentage.AdConfigure mAdConfigure;

    /*--should hold the static register for DroiObject Class--*/
    static {
        // Registration runs once per class load, so the cloud call and response reading below can
        // map their payloads to these two custom classes.
        BradeMexLog.d("BradeMexAdRequest static initial");
        BradeMexInit.registerCustomClass(BradeMexRequest.class);
        BradeMexInit.registerCustomClass(BradeMexServerResponse.class);
    }

    public BradeMexAdRequest(@NonNull final AdFormat adFormat,
                             @Nullable final String adUnitId,
                             @Nullable BradeMexAdPercentage.AdConfigure adConfigure,
                             @NonNull final Context context,
                             @NonNull final AdRequest.Listener listener) {
        // performRequest makes its own POST call through DroiCloud and does not use the method or
        // URL given here.
        super(Method.GET, null, listener);
        Preconditions.checkNotNull(adFormat);
        Preconditions.checkNotNull(listener);
        mAdUnitId = adUnitId;
        mAdConfigure = adConfigure;
        mListener = listener;
        mAdFormat = adFormat;
        // Only the application context is kept, so a long-running request does not hold on to an
        // activity passed in by the caller.
        mContext = context.getApplicationContext();
    }

    @NonNull
    public AdRequest.Listener getListener() {
        return mListener;
    }

    @Override
    public NetworkResponse performRequest() throws NullPointerException, ConnectException {
        // Both branches below read the configuration, so a missing one fails here before a request
        // object is built.
        if (mAdConfigure == null){
            BradeMexLog.e("No Ad configure in performRequest");
            throw new NullPointerException();
        }
        BradeMexLog.d("Ad request of task: " + BradeMexRequest.DB_ACTION + ", ad unit id: " + mAdUnitId);
        BradeMexServerResponse response = null;
        DroiError error = new DroiError();
        // elapsedRealtime is monotonic, so the duration reported in the NetworkResponse is
        // unaffected by wall-clock changes.
        long requestStart = SystemClock.elapsedRealtime();

        // Internal networks go to the cloud service; external networks skip the network and get a
        // reply assembled from the configuration.
        if (!mAdConfigure.isExternalNetwork()) {
            mBrademexRequest = new BradeMexRequest(mContext, mAdUnitId, mAdConfigure.getNetworkType());
            response = DroiCloud.callRestApi("YOUR_APP_ID", TARGET_SERVICE_URL, DroiCloud.Method.POST,
                    mBrademexRequest, BradeMexServerResponse.class, error);
            // The error object is filled by callRestApi, and a failed call ends in
            // ConnectException rather than a NetworkResponse.
            if(error.isOk()) {
                if (null == response || null == response.results) {
                    BradeMexLog.e(getClass().getSimpleName() + " failed: null pointer");
                    throw new NullPointerException();
                }else {
                    // Network type and id come from the configuration rather than the server, so
                    // the parse step reads them under the same keys as in the external branch.
                    response.results.put("networktype", mAdConfigure.getNetworkType());
                    response.results.put("network_id", mAdConfigure.getNetworkId());
                    BradeMexResultsUtils.printDroiObject(response.results, "(" + getClass().getSimpleName() +" result)");
                    // The status is the DroiError code, and parseNetworkResponse accepts only
                    // status 0.
                    return new NetworkResponse(error.getCode(), response, null,
                            false, SystemClock.elapsedRealtime() - requestStart);
                }
            }else {
                BradeMexLog.e(getClass().getSimpleName() + " failed error code: " + error.getCode()+ " "+error.toString());
                throw new ConnectException();
            }
        }else {
            //external network parse to response
            response = new BradeMexServerResponse();
            // The results carry the same keys parseNetworkResponse reads, so an external
            // configuration passes through the same parsing as a server reply.
            response.message = OK;
            response.results = DroiObject.create("custom_native");
            response.results.put("networktype", mAdConfigure.getNetworkType());
            response.results.put("custom-event-class-data", mAdConfigure.getCustomEventClassData());
            response.results.put("custom-event-class-name", mAdConfigure.getCustomEventClassName());
            response.results.put("network_id", mAdConfigure.getNetworkId());
            response.results.put("adtype", mAdConfigure.getAdType());
            response.results.put("ad-instance-content", mAdConfigure.getAdInstanceContent());
            response.results.put("refreshtime", mAdConfigure.getRefreshTime());
            
        }
        // Status 0 is the only value parseNetworkResponse treats as success.
        return new NetworkResponse(0, response, null,
                false, SystemClock.elapsedRealtime() - requestStart);
    }

    @Override
    protected Response<AdResponse> parseNetworkResponse(NetworkResponse networkResponse) {
        // Any non-zero status, such as a DroiError code carried over from performRequest, becomes
        // a plain VolleyError.
        if (0 != networkResponse.statusCode) {
            return Response.error(new VolleyError(networkResponse));
        }
        BradeMexServerResponse bradeMexResponse = null;
        DroiObject responseData = null;
        // Only a BradeMexServerResponse payload is readable here; anything else is reported as bad
        // header data.
        if (networkResponse.dataDroiObject instanceof BradeMexServerResponse){
            bradeMexResponse = (BradeMexServerResponse)networkResponse.dataDroiObject;
            // A message containing the prefix marks an ad unit id problem, reported as a bad body
            // before the results are read.
            if (bradeMexResponse.message.contains(PROVIDE_PREFIX)) {//ad_unit_id error
                return Response.error(new BradeMexNetworkError(
                        RESPONSE_CHECK_AD_ID_VALID, BradeMexNetworkError.Reason.BAD_BODY));
            }
            responseData = bradeMexResponse.results;
        }else {
            return Response.error(new BradeMexNetworkError(RESPONSE_BAD_CLASS_FORMAT, BradeMexNetworkError.Reason.BAD_HEADER_DATA));
        }
        if (responseData == null) {
            return  Response.error(new VolleyError("Empty ordering response", new JSONException("Empty response")));
        }
        AdResponse.Builder builder = new AdResponse.Builder();
        builder.setAdUnitId(mAdUnitId);
        final String adType = BradeMexResultsUtils.extractStringBrademexResult(responseData, "adtype");
        final String fullAdType = BradeMexResultsUtils.extractStringBrademexResult(responseData, "fulladtype");
        builder.setAdType(adType);
        builder.setFullAdType(fullAdType);

        final Integer refreshTimeSeconds = BradeMexResultsUtils.extractIntBrademexResult(responseData, "refreshtime");
        // Seconds become milliseconds, for example 30 gives 30000, and a missing value stays null
        // instead of turning into 0.
        final Integer refreshTimeMilliSeconds = (refreshTimeSeconds == null) ? null : refreshTimeSeconds * 1000;
        builder.setRefreshTimeMilliseconds(refreshTimeMilliSeconds);

        // A "clear" ad type means no fill; the refresh time is read before this check so it can
        // travel with the NO_FILL error.
        if ("clear".equals(adType)) {
            return Response.error(new BradeMexNetworkError(RESPONSE_NO_AD, BradeMexNetworkError.Reason.NO_FILL, refreshTimeMilliSeconds));
        }

        final String networkId = BradeMexResultsUtils.extractStringBrademexResult(responseData,"network_id");
        builder.setNetworkId(networkId);

        final String title = BradeMexResultsUtils.extractStringBrademexResult(responseData, "title");
        final String pkgName = BradeMexResultsUtils.extractStringBrademexResult(responseData, "pkg_name");
        final String networkType = BradeMexResultsUtils.extractStringBrademexResult(responseData,"networktype");
        builder.setNetworkType(networkType);
        final String redirectUrl = BradeMexResultsUtils.extractStringBrademexResult(responseData,"launchpage");
        //redirect to landing page
        builder.setRedirectUrl(redirectUrl);
        final String clickTrackingUrl = BradeMexResultsUtils.extractStringBrademexResult(responseData,"clk-tracker");
        builder.setClickTrackingUrl(clickTrackingUrl);

        final Boolean isScrollable = BradeMexResultsUtils.extractBoolBrademexResult(responseData, "scrollable");
        builder.setScrollable(isScrollable);

        final Integer width = BradeMexResultsUtils.extractIntBrademexResult(responseData, "width");
        final Integer height = BradeMexResultsUtils.extractIntBrademexResult(responseData, "height");
        builder.setDimensions(width, height);
        //add content
        final Object adInstanceContentObj = BradeMexResultsUtils.extractObjectBrademexResult(responseData, "ad-instance-content");
        // The content is stored in string form whatever its type, and set as the response body for
        // all ad types.
        final String bradeMexInstanceContent = (adInstanceContentObj==null) ? null: adInstanceContentObj.toString();
        builder.setResponseBody(bradeMexInstanceContent);

        // JSON ad types also need the content parsed as a JSONObject; a parse failure stops the
        // whole response with a bad-body error.
        if ("json".equals(adType) || "json_video".equals(adType)) {
            //add separately json type for native ad,like native lib
            try {
                JSONObject jsonBody = BradeMexResultsUtils.extractJSONObjectBrademexResult(responseData, "ad-instance-content");
                builder.setJsonBody(jsonBody);
            } catch (JSONException e) {
                return Response.error(
                        new BradeMexNetworkError("Failed to decode body JSON for native ad format", e, BradeMexNetworkError.Reason.BAD_BODY));
            }
        }

        // The custom event class is chosen from the requested format, both ad types and the
        // results object together.
        final String customEventClassName = AdTypeTranslator.getCustomEventName(mAdFormat, adType, fullAdType,responseData);
        builder.setCustomEventClassName(customEventClassName);

        //pass-through custom event data.
        final String customEventData = BradeMexResultsUtils.extractStringBrademexResult(responseData, "custom-event-class-data");

        BradeMexLog.i("AdRequest AdFormat: " + mAdFormat);
        BradeMexLog.i("AdRequest AdType: " + adType);
        BradeMexLog.i("AdRequest FullAdType: " + fullAdType);
        BradeMexLog.i("AdRequest CustomEventClassName: " + customEventClassName);
        BradeMexLog.i("AdRequest CustomEventClassName: " + customEventData);

        final Map<String, String> serverExtras;
        try {
            // Json String change to Map
            serverExtras = Json.jsonStringToMap(customEventData);
        } catch (JSONException e) {
            return Response.error(
                    new BradeMexNetworkError("Failed to decode server extras for custom event data.", e, BradeMexNetworkError.Reason.BAD_HEADER_DATA));
        }

        // Each optional value is added only when present, so absent fields leave no key in the
        // extras map.
        if (null != redirectUrl) {
            serverExtras.put("Redirect-Url", redirectUrl);
        }
        if (null != title){
            serverExtras.put("com_adzoidac_ad_title", title);
        }
        if (null != pkgName) {
            serverExtras.put("com_adzoidac_ad_package_name", pkgName);
        }
        if (null != clickTrackingUrl) {
            serverExtras.put("Clickthrough-Url", clickTrackingUrl);
        }

        // For body-carrying ad types the content, scroll flag, orientation and network id are also
        // passed to the custom event through the extras.
        if (eventDataIsInResponseBody(adType, fullAdType)) {
            serverExtras.put("Html-Response-Body", bradeMexInstanceContent);
            serverExtras.put("Scrollable", Boolean.toString(isScrollable));
            serverExtras.put("com_mopub_orientation",
                    BradeMexResultsUtils.extractStringBrademexResult(responseData, "orientation"));
            serverExtras.put("com_brademex_adnetwork_id", networkId);
        }
        builder.setServerExtras(serverExtras);

        return Response.success(builder.build(), null);
    }

    /**
     * Because && binds tighter than ||, "vast" only matters for "interstitial" and
     * "rewarded_video": ("interstitial", "vast") gives true, ("interstitial", "html") gives false,
     * while "mraid", "html" and "rewarded_playable" match with any full type.
     */
    private boolean eventDataIsInResponseBody(@Nullable final String adType,
                                              @Nullable final String fullAdType) {
        return "mraid".equals(adType) ||
                "html".equals(adType) ||
                "interstitial".equals(adType) &&
                        "vast".equals(fullAdType) ||
                "rewarded_video".equals(adType) &&
                        "vast".equals(fullAdType) ||
                "rewarded_playable".equals(adType);
    }

    @Override
    protected void deliverResponse(final AdResponse adResponse) {
        // Called only for a successful parse result; errors returned by parseNetworkResponse do
        // not reach onSuccess.
        mListener.onSuccess(adResponse);
    }

    /**
     * Request body posted to the cloud service; the fields marked DroiExpose are the ones sent.
     */
    private static class BradeMexRequest extends DroiObject {
        static final String DB_ACTION = "ad_instances";

        @DroiExpose
        String adunit_id;
        @DroiExpose
        String db_action = DB_ACTION;
        @DroiExpose
        String aduuid;
        @DroiExpose
        String network_type;

        BradeMexRequest(Context context, String adunit_id, String networkType){
            this.adunit_id = adunit_id;
            // The ad UUID comes from the ClientMetadata instance for the given context, so each
            // request carries the device's identifier alongside the ad unit and network type.
            ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
            this.aduuid = clientMetadata.getAdUUId();
            this.network_type = networkType;
        }
    }
    
}
