/*
 * Checks BubbleStore directly against its SharedPreferences file. Bad or outdated values are
 * written by hand to see how the store repairs them. The tests cover the 200-ride queue cap,
 * removal by exact id, dropping unreadable JSON, the day-scoped calculation count and the
 * allowance check.
 */
package com.norderen.app.bubble;

import static com.norderen.app.bubble.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's rules behind the daily limit, the ride queue and the synced data. */
@RunWith(RobolectricTestRunner.class)
public class BubbleStoreTest {

    /**
     * This is the file the store itself reads, so values written here are what the store sees.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("pp_bubble", Context.MODE_PRIVATE);
    }

    @Test public void queueStopsAt200AndRemovesExactlyTheConfirmedIds() throws Exception {
        // Fares 100 to 299 fill the queue. The 201st ride and a NaN fare are both refused, and the
        // size stays at 200.
        for (int i = 0; i < 200; i++) assertTrue(BubbleStore.enqueueRide(app(), 100 + i, 5, "Yango", true));
        assertFalse(BubbleStore.enqueueRide(app(), 999, 5, "Yango", true));
        assertEquals(200, BubbleStore.queueSize(app()));
        assertFalse(BubbleStore.enqueueRide(app(), Double.NaN, 5, "Yango", true));

        JSONArray q = BubbleStore.queue(app());
        // Removing the ride at index 5 (fare 105) shifts the rest up, so index 5 now holds fare
        // 106 and the order is kept.
        BubbleStore.removeRides(app(), Collections.singleton(q.getJSONObject(5).getString("id")));
        JSONArray left = BubbleStore.queue(app());
        assertEquals(199, left.length());
        assertEquals(106, left.getJSONObject(5).getDouble("fare"), 0);
    }

    @Test public void corruptQueueAndVehicleHeal() {
        // commit writes synchronously, so the store reads the broken values straight away. Reading
        // each one gives an empty queue or null and deletes its key, and a later enqueue, even
        // with a null platform, starts from an empty queue.
        prefs().edit().putString("queue", "[{broken").putString("vehicle", "{nope").commit();
        assertEquals(0, BubbleStore.queue(app()).length());
        assertNull(BubbleStore.vehicle(app()));
        assertFalse(prefs().contains("queue"));
        assertFalse(prefs().contains("vehicle"));
        assertTrue(BubbleStore.enqueueRide(app(), 300, 4, null, false));
        assertEquals(1, BubbleStore.queueSize(app()));
    }

    @Test public void dailyCountRisesOnlyAndRestartsOnANewDay() {
        // A count saved under an old day reads as 0. raiseCalcUsed keeps the larger of the stored
        // count and its argument: the count goes 1, then 3, and 2 and -7 leave it at 3.
        prefs().edit().putString("calcDay", "2000-01-01").putInt("calcUsed", 4).commit();
        assertEquals(0, BubbleStore.calcUsed(app()));
        BubbleStore.noteCalcUsed(app());
        assertEquals(1, BubbleStore.calcUsed(app()));
        BubbleStore.raiseCalcUsed(app(), 3);
        BubbleStore.raiseCalcUsed(app(), 2);
        BubbleStore.raiseCalcUsed(app(), -7);
        assertEquals(3, BubbleStore.calcUsed(app()));
    }

    @Test public void limitRefusesAtTheAllowance() {
        // The default limit is 5, and a calculation is allowed while used < limit: 4 of 5 is
        // allowed, 5 of 5 refused, 5 of 6 allowed, and a limit of 0 refuses.
        assertEquals(5, BubbleStore.calcLimit(app()));
        BubbleStore.raiseCalcUsed(app(), 4);
        assertTrue(BubbleStore.calcAllowed(app()));
        BubbleStore.noteCalcUsed(app());
        assertFalse(BubbleStore.calcAllowed(app()));
        BubbleStore.putCalcLimit(app(), 6);
        assertTrue(BubbleStore.calcAllowed(app()));
        BubbleStore.putCalcLimit(app(), 0);
        assertFalse(BubbleStore.calcAllowed(app()));
    }
}
