/*
 * Exercises the floating bubble window and its calculator panel through simulated touches and
 * keypad presses. The vehicle is synced before each test so the figures are fixed. Phone.turnOn
 * starts the service and Phone.tap toggles the panel. enter clicks a field and types into it, and
 * the verdict, net, per-km and breakdown texts are then read back from the window's views. Other
 * tests add tiers, the daily calculation limit, saving to the queue and the close and open-app
 * buttons.
 */
package com.norderen.app.bubble;

import static com.norderen.app.bubble.Phone.app;
import static com.norderen.app.bubble.Phone.click;
import static com.norderen.app.bubble.Phone.find;
import static com.norderen.app.bubble.Phone.text;
import static com.norderen.app.bubble.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norderen.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 7 and 9: the bubble and its calculator panel, with a vehicle synced from the app. */
@RunWith(RobolectricTestRunner.class)
public class BubblePanelTest {

    private final BubbleModule bridge = Phone.bridge();
    private final Object[] out = new Object[1];

    @Before public void syncVehicle() {
        // No peak surge, so the figures hold at any hour: 10 km/l with AC, 15 without, Rs 300 a litre.
        bridge.setVehicleSnapshot("{\"peakSurgePct\":0,\"fuelPrice\":300,\"kmplAcOn\":10,\"kmplAcOff\":15}", Phone.into(out));
    }

    @After public void stopBubble() { Phone.stopAll(); }

    private static void openPanel() {
        Phone.turnOn();
        Phone.tap(Phone.bubble());
    }

    /**
     * Clicking a field makes it the keypad's target, so the fare keys must come before the km
     * click.
     */
    private static void enter(String fare, String km) {
        click(R.id.pp_fare);
        type(fare);
        click(R.id.pp_km);
        type(km);
    }

    /**
     * Chips are picked by their position in the row, so reordering a row's children changes which
     * platform a test picks.
     */
    private static View chip(int row, int i) {
        return ((ViewGroup) find(row)).getChildAt(i);
    }

    @Test public void dragSnapsToTheNearestEdgeAndTapTogglesThePanel() {
        Phone.turnOn();
        View bubble = Phone.bubble();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int screenW = app().getResources().getDisplayMetrics().widthPixels;
        int dp = Math.round(app().getResources().getDisplayMetrics().density);
        // The bubble first appears at x = screen width - 64 dp. dp is the rounded density, so
        // these checks assume a whole-number density.
        assertEquals(screenW - 64 * dp, lp.x);

        Phone.touch(bubble, MotionEvent.ACTION_DOWN, 200, 200);
        // The finger moves 5000 px left and 30 dp down from where it went down. x is clamped at 0
        // instead of going negative, and y follows the drop to 190 dp.
        Phone.touch(bubble, MotionEvent.ACTION_MOVE, 200 - 5000, 200 + 30 * dp);
        lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(0, lp.x);
        assertEquals(190 * dp, lp.y);
        // On release the bubble snaps to the left edge with an 8 dp inset, and because the finger
        // moved, the release is not taken as a tap.
        Phone.touch(bubble, MotionEvent.ACTION_UP, 200 - 5000, 200 + 30 * dp);
        assertEquals(8 * dp, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        assertNull("a drag opens no panel", find(R.id.pp_fare));

        // A down and up at the same point counts as a tap and toggles the panel open, then closed.
        Phone.tap(bubble);
        assertNotNull(find(R.id.pp_fare));
        Phone.tap(bubble);
        assertNull(find(R.id.pp_fare));
    }

    @Test public void panelWorksOutTheRideFromKeypadChipsAndAc() {
        openPanel();
        // Until both fields hold values, the verdict line only asks for them.
        assertEquals("Enter fare + km", text(R.id.pp_verdict));
        enter("1000", "10");
        assertEquals("Rs 1000", text(R.id.pp_fare));
        assertEquals("10 km", text(R.id.pp_km));
        // Yango (12%), AC on: cut 120, fuel 10 km / 10 km/l x 300 = 300, maintenance 2 x 10 = 20.
        assertEquals("Net Profit\nAccept/reject is Pro", text(R.id.pp_verdict));
        // Net is 1000 - 120 - 300 - 20 = 560, and per km is 560 / 10 = 56.0. With no tier set, the
        // verdict line shows the net label and a Pro prompt instead of a verdict.
        assertEquals("Rs 560", text(R.id.pp_net));
        assertEquals("Rs 56.0 /km", text(R.id.pp_perkm));
        assertEquals("Cut −120 · Fuel −300 · Maint −20", text(R.id.pp_breakdown));

        chip(R.id.pp_chips_row2, 0).performClick();   // Uber, 25%
        click(R.id.pp_ac);                             // AC off: 15 km/l
        assertEquals("AC OFF", text(R.id.pp_ac));
        // Cut is 1000 x 25% = 250 and fuel is 10 km / 15 km/l x 300 = 200, so net is 1000 - 250 -
        // 200 - 20 = 530.
        assertEquals("Cut −250 · Fuel −200 · Maint −20", text(R.id.pp_breakdown));
        assertEquals("Rs 530", text(R.id.pp_net));
    }

    @Test public void onlyProAndEliteSeeTheVerdict() {
        // With the pro tier, net 560 at 56 per km earns ACCEPT.
        bridge.setIdentity("u1", "pro", Phone.into(out));
        openPanel();
        enter("1000", "10");
        assertEquals("ACCEPT", text(R.id.pp_verdict));
        // The fare field is clicked again so that the deletes and the next key act on the fare.
        click(R.id.pp_fare);
        type("<<<");                                   // fare 1: net 1 - 0.12 - 300 - 20
        assertEquals("REJECT", text(R.id.pp_verdict));

        // The tier "Pro" with a capital letter brings the net label back, so the tier match is
        // case-sensitive. The next key press makes the panel recompute with the new tier.
        bridge.setIdentity("u1", "Pro", Phone.into(out));
        type("5");
        assertTrue(text(R.id.pp_verdict).startsWith("Net Profit"));
    }

    @Test public void keypadTakesOneDotAndSixDigits() {
        openPanel();
        // The fare shows 0.5: the leading dot gets a 0 in front, and the second dot is dropped.
        type(".5.");
        assertEquals("Rs 0.5", text(R.id.pp_fare));
        // After clearing, the seventh digit is dropped, which caps the field at six digits; a dot
        // is still accepted after that.
        type("<<<1234567");
        assertEquals("Rs 123456", text(R.id.pp_fare));
        type(".");
        assertEquals("Rs 123456.", text(R.id.pp_fare));
    }

    @Test public void eachPanelOpenCountsOnceAndTheLimitRefusesSave() {
        // Typing several keys in one open panel counts as one use, and closing and reopening the
        // panel counts another.
        openPanel();
        enter("500", "5");
        type("0");
        assertEquals(1, BubbleStore.calcUsed(app()));
        Phone.tap(Phone.bubble());
        Phone.tap(Phone.bubble());
        enter("500", "5");
        assertEquals(2, BubbleStore.calcUsed(app()));

        // Limit 2 with 0 from the app: the store already holds 2 uses, so the next open is refused
        // and the net line is emptied.
        bridge.syncCalcAllowance(2, 0, Phone.into(out));
        Phone.tap(Phone.bubble());
        Phone.tap(Phone.bubble());
        enter("500", "5");
        assertEquals("Daily limit reached (5/day)", text(R.id.pp_verdict));
        assertEquals(BubbleStrings.t("en", "limit_body"), text(R.id.pp_breakdown));
        assertEquals("", text(R.id.pp_net));
        // Save is refused with the limit text as a toast, and nothing is queued.
        click(R.id.pp_save);
        assertEquals(BubbleStrings.t("en", "limit_body"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, BubbleStore.queueSize(app()));
    }

    @Test public void saveQueuesTheRideForTheApp() throws Exception {
        // The owner id is stored with an empty tier. Saving before any figures are entered only
        // shows a prompt.
        bridge.setIdentity("owner-7", "", Phone.into(out));
        openPanel();
        click(R.id.pp_save);
        assertEquals("Enter fare + km first", ShadowToast.getTextOfLatestToast());

        enter("800", "12.5");
        chip(R.id.pp_chips_row1, 2).performClick();   // Careem
        click(R.id.pp_save);
        // A save clears both fields back to their hints; the toast after the second save gives the
        // number of rides waiting.
        assertEquals("Ride saved · syncs when you open the app", ShadowToast.getTextOfLatestToast());
        assertEquals("Fare Rs", text(R.id.pp_fare));
        assertEquals("km", text(R.id.pp_km));
        enter("300", "4");
        click(R.id.pp_save);
        assertEquals("Ride saved · 2 waiting to sync", ShadowToast.getTextOfLatestToast());

        bridge.pendingRides(Phone.into(out));
        JSONObject ride = new JSONArray((String) out[0]).getJSONObject(0);
        // The first queued ride holds the entered values and the chosen platform. It also has AC
        // on, since AC was never toggled, the synced owner, a timestamp from the last minute and a
        // 36-character id, the length of a standard UUID string.
        assertEquals(800, ride.getDouble("fare"), 0);
        assertEquals(12.5, ride.getDouble("km"), 0);
        assertEquals("Careem", ride.getString("platform"));
        assertTrue(ride.getBoolean("acOn"));
        assertEquals("owner-7", ride.getString("owner"));
        assertTrue(System.currentTimeMillis() - ride.getLong("at") < 60_000);
        assertEquals(36, ride.getString("id").length());
    }

    @Test public void panelClosesOrOpensTheApp() {
        openPanel();
        // pp_close takes the panel's views out of every window.
        click(R.id.pp_close);
        assertNull(find(R.id.pp_fare));

        Phone.tap(Phone.bubble());
        // Open app launches BubbleActivity in a new task and also closes the panel.
        click(R.id.pp_open_app);
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(BubbleActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(find(R.id.pp_fare));
    }
}
