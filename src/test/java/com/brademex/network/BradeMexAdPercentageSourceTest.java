/*
 * Tests BradeMexAdPercentageSource and BradeMexAdPercentage. The cases are loading a unit's
 * network percentages from the ad server, adding an external entry only when its app is installed,
 * weighted random picks, retries that fall back to a cached result, and rejecting malformed list
 * items. load resets the shared listener's fields before each call, because a test may load more
 * than once.
 */
package com.brademex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.brademex.ServerTestCase;
import com.brademex.common.ClientMetadata;
import com.droi.sdk.core.DroiObject;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BradeMexAdPercentageSourceTest extends ServerTestCase {
    private BradeMexAdPercentage loaded;
    private boolean failed;

    private final BradeMexAdPercentageSource.PercentageListener listener = new BradeMexAdPercentageSource.PercentageListener() {
        @Override
        public void onLoad(BradeMexAdPercentage percentage) {
            loaded = percentage;
        }

        @Override
        public void onFailed() {
            failed = true;
        }
    };

    private BradeMexAdPercentage load(String unit) throws InterruptedException {
        loaded = null;
        failed = false;
        new BradeMexAdPercentageSource(app).loadPercentage(unit, listener);
        until(() -> loaded != null || failed);
        return loaded;
    }

    /**
     * Draws 2000 picks to collect every distinct network id; missing an entry picked 20 percent of
     * the time in 2000 draws is vanishingly unlikely. The ids are sorted so the list can be
     * compared with a fixed one.
     */
    private static List<String> networkIds(BradeMexAdPercentage percentage) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            String id = percentage.getConfigureRand().getNetworkId();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        ids.sort(null);
        return ids;
    }

    @Test
    public void loadsPercentagesFromTheAdServer() throws Exception {
        // The operator string 310260 should reach the server split as mcc 310 and mnc 260, as
        // checked below.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");

        BradeMexAdPercentage percentage = load("native-unit");

        assertEquals(List.of("bm-net-20", "bm-net-80"), networkIds(percentage));
        // Loading also stores the server's aduuid in ClientMetadata.
        assertEquals("0b7d5c1e-9a4f-4c2e-8d61-3f2a7e9c4b10", ClientMetadata.getInstance(app).getAdUUId());
        JSONObject request = server.requests.get(0);
        assertEquals("network_percentage", request.getString("db_action"));
        assertEquals("native-unit", request.getString("adunit_id"));
        assertEquals("310", request.getString("mcc"));
        assertEquals("260", request.getString("mnc"));
        // Latitude and longitude are expected to be sent as 0.0, since the test sets up no
        // location.
        assertEquals(0.0, request.getDouble("la"), 0);
        assertEquals(0.0, request.getDouble("lo"), 0);
    }

    @Test
    public void externalEntryNeedsItsAppInstalled() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing the external network's app package makes its entry, fb-net, join the ids that
        // can be picked.
        shadowOf(app.getPackageManager()).installPackage(facebook);

        BradeMexAdPercentage percentage = load("native-unit");

        assertEquals(List.of("bm-net-20", "bm-net-80", "fb-net"), networkIds(percentage));
    }

    @Test
    public void pickFollowsThePercents() throws Exception {
        BradeMexAdPercentage percentage = load("native-unit");
        int draws = 20000;
        int twenty = 0;
        for (int i = 0; i < draws; i++) {
            if (percentage.getConfigureRand().getNetworkId().equals("bm-net-20")) {
                twenty++;
            }
        }
        // Over 20000 draws, bm-net-20 should come up about 20 percent of the time, within 0.02
        // either way. A percentage with nothing configured gives null.
        assertEquals(0.2, twenty / (double) draws, 0.02);
        assertNull(new BradeMexAdPercentage().getConfigureRand());
    }

    @Test
    public void failedLoadRetriesThenFallsBackToTheCache() throws Exception {
        load("native-unit");
        // After one successful load the server is stopped. The second load should retry and, after
        // at least three seconds, return the percentages cached by the first load.
        server.stop();
        long start = SystemClock.uptimeMillis();

        BradeMexAdPercentage cached = load("native-unit");

        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertEquals(List.of("bm-net-20", "bm-net-80"), networkIds(cached));
    }

    @Test
    public void unknownUnitWithNothingCachedFails() throws Exception {
        long start = SystemClock.uptimeMillis();

        assertNull(load("no-such-unit"));

        assertTrue(failed);
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        // Three requests taking at least three seconds show that the source tries three times
        // before reporting failure when nothing is cached.
        assertEquals(3, server.requests.size());
    }

    @Test(expected = ClassCastException.class)
    public void listItemThatIsNotAnObjectIsRejected() throws Exception {
        DroiObject results = DroiObject.create("results");
        results.put("aduuid", "uuid");
        results.put("list", new ArrayList<Object>(List.of("not an object")));

        // A list entry that is a string rather than an object makes setConfigure throw
        // ClassCastException.
        new BradeMexAdPercentage().setConfigure(app, results);
    }
}
