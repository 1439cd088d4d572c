/*
 * Tests BradeMexAdRequest sent through the shared request queue. An internal network ad is fetched
 * from the ad server and turned into an AdResponse with extras, and an html ad is covered too. An
 * external network ad is built from its AdConfigure with no server request. Bad ads come back as
 * BradeMexNetworkError with a Reason, and failures before parsing as plain VolleyError. send
 * stores whichever of response or error arrives in result and waits until one does.
 */
package com.brademex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.brademex.ServerTestCase;
import com.brademex.common.AdFormat;
import com.brademex.common.ClientMetadata;
import com.brademex.nativeads.BradeMexCustomEventNative;
import com.brademex.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class BradeMexAdRequestTest extends ServerTestCase {
    private Object result;

    /** The AdResponse or the VolleyError that the request delivers. */
    private Object send(String unit, BradeMexAdPercentage.AdConfigure configure) throws InterruptedException {
        result = null;
        Networking.getRequestQueue(app).add(new BradeMexAdRequest(AdFormat.NATIVE, unit, configure, app,
                new AdRequest.Listener() {
                    @Override
                    public void onSuccess(AdResponse response) {
                        result = response;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result = error;
                    }
                }));
        until(() -> result != null);
        return result;
    }

    private static BradeMexAdPercentage.AdConfigure internal() {
        // An internal configure of type brademex with id bm-net-20, built without loading
        // percentages from the server.
        return new BradeMexAdPercentage().new AdConfigure("brademex", "bm-net-20", 20);
    }

    private BradeMexNetworkError.Reason reasonFor(String unit, String ad) throws Exception {
        // Puts the given ad on the server under this unit, then reads the Reason off the error. If
        // the request succeeds instead, the cast throws ClassCastException and fails the test.
        server.data.getJSONObject("ad_instances").put(unit, new JSONObject(ad));
        return ((BradeMexNetworkError) send(unit, internal())).getReason();
    }

    @Test
    public void internalNetworkAdComesFromTheAdServer() throws Exception {
        BradeMexAdPercentage[] percentage = new BradeMexAdPercentage[1];
        // The configure comes from a real percentage load, so the ad request below is the server's
        // second request, at index 1.
        new BradeMexAdPercentageSource(app).loadPercentage("native-unit", new BradeMexAdPercentageSource.PercentageListener() {
            @Override
            public void onLoad(BradeMexAdPercentage loaded) {
                percentage[0] = loaded;
            }

            @Override
            public void onFailed() {
            }
        });
        until(() -> percentage[0] != null);
        BradeMexAdPercentage.AdConfigure configure = percentage[0].getConfigureRand();

        AdResponse response = (AdResponse) send("native-unit", configure);

        JSONObject request = server.requests.get(1);
        assertEquals("ad_instances", request.getString("db_action"));
        assertEquals("native-unit", request.getString("adunit_id"));
        assertEquals(ClientMetadata.getInstance(app).getAdUUId(), request.getString("aduuid"));
        assertEquals("brademex", request.getString("network_type"));
        assertEquals("json", response.getAdType());
        assertEquals(configure.getNetworkId(), response.getAdNetworkId());
        assertEquals("brademex", response.getNetworkType());
        assertEquals(Integer.valueOf(30000), response.getRefreshTimeMillis());
        assertEquals("https://example.com/track?ad=1", response.getClickTrackingUrl());
        assertEquals("https://example.com/weather", response.getRedirectUrl());
        assertEquals(Integer.valueOf(320), response.getWidth());
        assertEquals(Integer.valueOf(50), response.getHeight());
        assertEquals("Forecasts for your town", response.getJsonBody().getString("text"));
        // A json ad is handed to BradeMexCustomEventNative, while the html ad in the next test has
        // no custom event class.
        assertEquals(BradeMexCustomEventNative.class.getName(), response.getCustomEventClassName());
        Map<String, String> extras = response.getServerExtras();
        assertEquals("https://example.com/weather", extras.get("Redirect-Url"));
        assertEquals("Sunny Weather", extras.get("com_adzoidac_ad_title"));
        assertEquals("com.example.weather", extras.get("com_adzoidac_ad_package_name"));
        assertEquals("https://example.com/track?ad=1", extras.get("Clickthrough-Url"));
        assertEquals("top", extras.get("slot"));
        // The html body key is absent for a json ad; the html case below carries it.
        assertFalse(extras.containsKey("Html-Response-Body"));
    }

    @Test
    public void htmlAdCarriesItsBodyInTheExtras() throws Exception {
        AdResponse response = (AdResponse) send("html-unit", internal());

        Map<String, String> extras = response.getServerExtras();
        assertEquals("<a href=\"https://example.com/guide\">City Guide</a>", extras.get("Html-Response-Body"));
        assertEquals("true", extras.get("Scrollable"));
        // The extras also carry the network id of the configure that was used.
        assertEquals("bm-net-20", extras.get("com_brademex_adnetwork_id"));
        assertFalse(response.hasJson());
        assertNull(response.getCustomEventClassName());
    }

    @Test
    public void externalNetworkAdIsBuiltWithoutTheServer() throws Exception {
        BradeMexAdPercentage.AdConfigure configure = new BradeMexAdPercentage().new AdConfigure("external", "fb-net", 50)
                .withAdType("custom")
                .withCustomEventClassName("com.example.ads.FacebookNative")
                .withCustomEventClassData("{\"placement_id\": \"1234_5678\"}")
                .withRefreshTime(30);

        AdResponse response = (AdResponse) send("native-unit", configure);

        // No request reaching the server shows that the external ad is built from its AdConfigure
        // alone.
        assertTrue(server.requests.isEmpty());
        assertEquals("com.example.ads.FacebookNative", response.getCustomEventClassName());
        // The class data's JSON object is spread into the extras, so placement_id appears as its
        // own key.
        assertEquals("1234_5678", response.getServerExtras().get("placement_id"));
        assertEquals("fb-net", response.getAdNetworkId());
        // withRefreshTime(30) comes back as 30000, a seconds-to-milliseconds scale, just as
        // refreshtime 45 gives 45000 for the no-fill error below.
        assertEquals(Integer.valueOf(30000), response.getRefreshTimeMillis());
    }

    @Test
    public void badAdsAreReportedWithTheirReason() throws Exception {
        server.data.getJSONObject("ad_instances").put("clear-unit", new JSONObject("{adtype: clear, refreshtime: 45}"));
        // An ad of type clear comes back as a NO_FILL error that still carries the refresh time.
        BradeMexNetworkError noFill = (BradeMexNetworkError) send("clear-unit", internal());
        assertSame(BradeMexNetworkError.Reason.NO_FILL, noFill.getReason());
        assertEquals(Integer.valueOf(45000), noFill.getRefreshTimeMillis());

        assertSame(BradeMexNetworkError.Reason.BAD_HEADER_DATA,
                reasonFor("bad-extras-unit", "{adtype: html, 'custom-event-class-data': '[1, 2]'}"));
        assertSame(BradeMexNetworkError.Reason.BAD_BODY,
                reasonFor("bad-body-unit", "{adtype: json, 'ad-instance-content': 'not json'}"));
    }

    @Test
    public void failuresBeforeParsingBecomeVolleyErrors() throws Exception {
        // A null configure and a stopped server both fail before parsing. The exact class is
        // compared, so each must be a plain VolleyError and not the BradeMexNetworkError subclass.
        assertEquals(VolleyError.class, send("native-unit", null).getClass());

        server.stop();
        assertEquals(VolleyError.class, send("native-unit", internal()).getClass());
    }
}
