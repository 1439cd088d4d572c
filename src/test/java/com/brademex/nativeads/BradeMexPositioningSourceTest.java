/*
 * Tests loading ad positions for a unit in two ways. One goes through BradeMexPositioningSource
 * against the ad server each test starts, with the listener recording the outcome in loaded or
 * failed. The other calls BradeMexPositioningRequest.parseDroiObject directly to check the bounds
 * on fixed positions and on the repeating interval. JUnit makes a new instance for each test, so
 * loaded and failed start unset every time.
 */
package com.brademex.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.brademex.ServerTestCase;
import com.droi.sdk.core.DroiObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BradeMexPositioningSourceTest extends ServerTestCase {
    private BradeMexNativeAdPositioning.BradeMexClientPositioning loaded;
    private boolean failed;

    private void load(String unit) throws InterruptedException {
        new BradeMexPositioningSource(app).loadPositions(unit, new BradeMexPositioningSource.PositioningListener() {
            @Override
            public void onLoad(BradeMexNativeAdPositioning.BradeMexClientPositioning positioning) {
                loaded = positioning;
            }

            @Override
            public void onFailed() {
                failed = true;
            }
        });
        // Steps the main looper, where the queue delivers, until either callback fires. If neither
        // fires before the deadline in until, the test fails.
        until(() -> loaded != null || failed);
    }

    private static DroiObject results(Object fixed, Object interval) {
        DroiObject results = DroiObject.create("results");
        results.put("ad_positions_fixed", fixed);
        results.put("ad_positions_repeating", interval);
        return results;
    }

    private static void assertRejected(DroiObject results) throws Exception {
        try {
            // Only parseDroiObject is called, so nothing is sent to the server. It must throw
            // JSONException; any value it returns fails the test.
            new BradeMexPositioningRequest("unit", null, null).parseDroiObject(results);
            fail("accepted " + results);
        } catch (JSONException expected) {
        }
    }

    @Test
    public void loadsPositionsFromTheAdServer() throws Exception {
        load("native-unit");

        assertEquals(List.of(1, 4, 9), loaded.getFixedPositions());
        assertEquals(5, loaded.getRepeatingInterval());
        JSONObject request = server.requests.get(0);
        assertEquals("adunit_config", request.getString("db_action"));
        assertEquals("native-unit", request.getString("adunit_id"));
    }

    @Test
    public void unknownUnitFails() throws Exception {
        load("no-such-unit");

        assertTrue(failed);
    }

    @Test
    public void positionsAndIntervalMustBeInBoundsAndPresent() throws Exception {
        BradeMexPositioningRequest request = new BradeMexPositioningRequest("unit", null, null);
        // The bounds are inclusive: 0 and 65536 are accepted as fixed positions and 65536 as an
        // interval. Below, 65537, -1, an interval of 1, and a missing list or interval are all
        // rejected.
        assertEquals(List.of(0, 65536), request.parseDroiObject(results(new ArrayList<>(List.of(0, 65536)), 2)).getFixedPositions());
        assertEquals(65536, request.parseDroiObject(results(new ArrayList<>(), 65536)).getRepeatingInterval());

        assertRejected(results(new ArrayList<>(List.of(1, 65537)), 5));
        assertRejected(results(new ArrayList<>(List.of(-1)), 5));
        assertRejected(results(new ArrayList<>(List.of(1)), 1));
        assertRejected(results(new ArrayList<>(List.of(1)), 65537));
        assertRejected(results(null, 5));
        assertRejected(results(new ArrayList<>(List.of(1)), null));
    }
}
