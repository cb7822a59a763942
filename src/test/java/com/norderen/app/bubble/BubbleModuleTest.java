/*
 * Checks each bridge method on a module built the way React Native builds it. Results are read
 * from a one-slot array that Phone.into fills when the promise resolves, or fills with "rejected"
 * when it is rejected. The tests cover the overlay grant and the service start and stop, the data
 * the app pushes into BubbleStore, and the ride queue returned as a JSON string.
 */
package com.norderen.app.bubble;

import static com.norderen.app.bubble.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 to 12: the "PPBubble" bridge as React Native loads it from BubblePackage. */
@RunWith(RobolectricTestRunner.class)
public class BubbleModuleTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh bridge and result slot;
     * each call overwrites out[0], so every assert reads only the latest result.
     */
    private final BubbleModule bridge = Phone.bridge();
    private final Object[] out = new Object[1];

    @After public void stopBubble() { Phone.stopAll(); }

    @Test public void overlayControlFromTheApp() {
        assertEquals("PPBubble", bridge.getName());
        bridge.isOverlayGranted(Phone.into(out));
        assertEquals(false, out[0]);
        // Without the overlay grant, startIfPermitted resolves false and asks for no service.
        bridge.startIfPermitted(Phone.into(out));
        assertEquals(false, out[0]);
        assertNull(shadowOf(app()).getNextStartedService());

        // This resolves true once the settings screen is launched. The NEW_TASK flag is needed
        // because Android requires it when an activity is started from a non-activity context.
        bridge.requestOverlayPermission(Phone.into(out));
        assertEquals(true, out[0]);
        Intent grant = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:com.norderen.app", grant.getDataString());
        assertTrue((grant.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Phone.grantOverlay(true);
        bridge.isOverlayGranted(Phone.into(out));
        assertEquals(true, out[0]);
        bridge.startIfPermitted(Phone.into(out));
        assertEquals(true, out[0]);
        // startIfPermitted only asks for the service; Phone.startedService creates and starts it
        // so that isRunning becomes true.
        Phone.startedService();
        assertTrue(BubbleService.isRunning());

        bridge.stop(Phone.into(out));
        assertEquals(true, out[0]);
        assertEquals(BubbleService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void appDataSyncsIntoTheBubble() {
        bridge.setVehicleSnapshot("{\"fuelPrice\":290}", Phone.into(out));
        assertEquals(true, out[0]);
        assertEquals(290, BubbleStore.vehicle(app()).optInt("fuelPrice"));
        // The "elite" tier makes canSeeVerdict true, and the owner id is stored as given.
        bridge.setIdentity("owner-1", "elite", Phone.into(out));
        assertTrue(BubbleStore.canSeeVerdict(app()));
        assertEquals("owner-1", BubbleStore.owner(app()));
        bridge.setLang("urdu", Phone.into(out));
        assertEquals("urdu", BubbleStore.lang(app()));

        // Limit 10 with 4 used by the app: the bubble's count rises from 0 to 4 and resolves as 4.
        // noteCalculation adds one to make 5, and the later sync with 2 keeps 5 because the count
        // only rises.
        bridge.syncCalcAllowance(10, 4, Phone.into(out));
        assertEquals(4, out[0]);
        assertEquals(10, BubbleStore.calcLimit(app()));
        bridge.noteCalculation(Phone.into(out));
        assertEquals(5, out[0]);
        // A stale count from the app never lowers the bubble's own.
        bridge.syncCalcAllowance(10, 2, Phone.into(out));
        assertEquals(5, out[0]);
    }

    @Test public void savedRidesImportAndOnlyConfirmedOnesLeave() throws Exception {
        // Arguments are fare, km, platform name and whether AC is on; the rides stay in the order
        // they were queued.
        BubbleStore.enqueueRide(app(), 500, 5, "Yango", true);
        BubbleStore.enqueueRide(app(), 700, 9, "Uber", false);
        bridge.pendingRides(Phone.into(out));
        JSONArray rides = new JSONArray((String) out[0]);
        assertEquals(2, rides.length());

        // The list holds the first ride's id and a null. The confirm still resolves true, and only
        // the ride whose id matches is removed, leaving the second ride.
        bridge.confirmRidesSaved(JavaOnlyArray.of(rides.getJSONObject(0).getString("id"), null), Phone.into(out));
        assertEquals(true, out[0]);
        bridge.pendingRides(Phone.into(out));
        JSONArray left = new JSONArray((String) out[0]);
        assertEquals(1, left.length());
        assertEquals("Uber", left.getJSONObject(0).getString("platform"));
    }
}
