/*
 * Tests BradeMexRecommendation against the ad server each test starts. The tests cover rendered
 * batches, one load at a time, failures mapped to NativeErrorCode, ads without a JSON body left
 * out, and no requests while offline. Every recommendation the helper builds asks for 3 ads and
 * reports to one shared listener. That listener appends successes to loaded and keeps the last
 * failure code, so the tests wait on those fields and tell server requests apart by db_action.
 */
package com.brademex.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.brademex.ServerTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import example.RecommendationExample;

public class BradeMexRecommendationTest extends ServerTestCase {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<RecommendationList> loaded = new ArrayList<>();
    private NativeErrorCode failure;

    private final RecommendAdListener listener = new RecommendAdListener() {
        @Override
        public void onRecommendLoaded(RecommendationList recommendationList) {
            loaded.add(recommendationList);
        }

        @Override
        public void onRecommendFailed(NativeErrorCode errorCode) {
            failure = errorCode;
        }
    };

    /**
     * The tests cast each rendered view to TextView and read its text as the ad title.
     */
    private static final BradeMexAdRenderer TITLE_RENDERER = new RecommendationExample.TitleRenderer();

    private BradeMexRecommendation recommendation(String unit, BradeMexAdRenderer renderer) {
        BradeMexRecommendation recommendation = new BradeMexRecommendation(activity, unit, 3);
        if (renderer != null) {
            recommendation.registerAdRenderer(renderer);
        }
        recommendation.setRecommendAdListener(listener);
        return recommendation;
    }

    private List<JSONObject> requests(String action) {
        List<JSONObject> requests = new ArrayList<>();
        for (JSONObject request : server.requests) {
            if (request.optString("db_action").equals(action)) {
                requests.add(request);
            }
        }
        return requests;
    }

    private NativeErrorCode failureFor(String unit) throws Exception {
        // Cleared first so that the wait below sees this load's failure, not one left over from an
        // earlier call in the same test.
        failure = null;
        recommendation(unit, TITLE_RENDERER).load();
        until(() -> failure != null);
        return failure;
    }

    @Test
    public void loadsRenderedRecommendations() throws Exception {
        recommendation("rc-unit", TITLE_RENDERER).load("sports");
        // Also waits for three event_record requests, one per returned ad, so the event checked
        // below has already reached the server.
        until(() -> !loaded.isEmpty() && requests("event_record").size() == 3);

        List<View> views = loaded.get(0).getViews();
        List<String> titles = new ArrayList<>();
        for (View view : views) {
            titles.add(((TextView) view).getText().toString());
        }
        assertEquals(List.of("Chess Club", "Quick Notes", "Run Tracker"), titles);
        views.get(1).performClick();
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("https://example.com/notes", click.getDataString());
        JSONObject request = requests("recommend").get(0);
        assertEquals("rc-unit", request.getString("rc_key"));
        assertEquals(3, request.getInt("n"));
        assertEquals("sports", request.getString("kws"));
        JSONObject event = requests("event_record").get(0);
        assertEquals("rc-unit", event.getString("adunit_id"));
        assertEquals("rc-net-1", event.getString("network_id"));
        assertEquals("com.example.chess", event.getString("pkg_name"));
        assertEquals("Chess Club", event.getString("title"));
    }

    @Test
    public void loadsOneBatchAtATimeAndNotAfterDestroy() throws Exception {
        BradeMexRecommendation recommendation = recommendation("later-unit", TITLE_RENDERER);
        recommendation.load();
        // later-unit has no server data yet, so the first load fails. Its data is then copied from
        // rc-unit so that later loads succeed.
        until(() -> failure != null);
        JSONObject units = server.data.getJSONObject("recommend");
        units.put("later-unit", units.get("rc-unit"));
        recommendation.load();
        // This second load, made right after the first, must not start another batch. The four
        // recommend requests expected below come from the failed load, the load at 562, the next
        // load and the forced refresh.
        recommendation.load();
        until(() -> loaded.size() == 1);
        recommendation.load();
        until(() -> loaded.size() == 2);
        recommendation.forceRefresh();
        until(() -> loaded.size() == 3);
        assertEquals(4, requests("recommend").size());

        recommendation.forceRefresh();
        // Destroying right after forceRefresh must stop that refresh from delivering, so loaded
        // stays at 3 after settling.
        recommendation.destroy();
        settle();
        assertEquals(3, loaded.size());
    }

    @Test
    public void withoutRendererEveryAdFailsAndTheListEndsEmpty() throws Exception {
        BradeMexRecommendation recommendation = recommendation("rc-unit", null);
        // Although setAmount(0) is called after building with 3, the recommend request still asks
        // for 3, as checked below.
        recommendation.setAmount(0);
        recommendation.load();
        until(() -> !loaded.isEmpty());

        assertTrue(loaded.get(0).getViews().isEmpty());
        assertEquals(3, requests("recommend").get(0).getInt("n"));
    }

    @Test
    public void adWithoutJsonBodyIsLeftOut() throws Exception {
        // Only the middle ad is json with an object body, so the two html ads must be left out of
        // the views.
        server.data.getJSONObject("recommend").put("mixed-unit", new JSONObject("{aduuid: u, list: ["
                + "{adtype: html, 'ad-instance-content': '<b>Chess</b>'},"
                + "{adtype: json, 'ad-instance-content': {title: Notes, clk: 'https://example.com/notes'}},"
                + "{adtype: html, 'ad-instance-content': '<b>Run</b>'}]}"));

        recommendation("mixed-unit", TITLE_RENDERER).load();
        until(() -> !loaded.isEmpty());

        assertEquals(1, loaded.get(0).getViews().size());
    }

    @Test
    public void failuresAreMappedToNativeErrorCodes() throws Exception {
        JSONObject units = server.data.getJSONObject("recommend");
        // empty-unit has a uuid but no ads, and bad-unit has one json ad whose content is a plain
        // string. Both fail after the server answers, unlike no-such-unit, which has no server
        // data at all.
        units.put("empty-unit", new JSONObject().put("aduuid", "u").put("list", new JSONArray()));
        units.put("bad-unit", new JSONObject("{aduuid: u, list: [{adtype: json, 'ad-instance-content': 'not json'}]}"));

        assertEquals(NativeErrorCode.EMPTY_AD_RESPONSE, failureFor("empty-unit"));
        assertEquals(NativeErrorCode.INVALID_RESPONSE, failureFor("bad-unit"));
        assertEquals(NativeErrorCode.UNSPECIFIED, failureFor("no-such-unit"));
    }

    @Test
    public void loadsNothingWithoutConnectivity() throws Exception {
        // Granting the network-state permission and clearing the active network makes the device
        // read as offline.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        recommendation("rc-unit", TITLE_RENDERER).load();
        // settle is used rather than until because nothing should happen: no request reaches the
        // server and no failure is reported.
        settle();

        assertTrue(server.requests.isEmpty());
        assertNull(failure);
    }
}
