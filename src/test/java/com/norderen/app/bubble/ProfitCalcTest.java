/*
 * Tests ProfitCalc.calc directly, mostly on a vehicle whose costs are all zero, so that net equals
 * fare and each rule can be seen alone. Peak surge depends on the clock hour, so atHour moves the
 * JVM's default time zone. The @After hook puts the original zone back so other tests are not
 * affected.
 */
package com.norderen.app.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** The profit rules behind the panel's figures and verdict. */
public class ProfitCalcTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After public void restoreZone() { TimeZone.setDefault(zone); }

    /** Moves the default time zone so that it is now {@code hour} o'clock there. */
    private static void atHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The double modulo keeps the shift in 0..23. Wanting 8 when UTC is 20 gives ((8 - 20) %
        // 24 + 24) % 24 = 12, which is GMT+12; a shift of 13 would become GMT-11.
        int shift = ((hour - utc) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(shift > 12 ? "GMT-" + (24 - shift) : "GMT+" + shift));
    }

    /** A vehicle whose costs are all zero and with no surge, so net is the fare. */
    private static ProfitCalc.Vehicle free() {
        ProfitCalc.Vehicle v = new ProfitCalc.Vehicle();
        v.commissionPct = 0.0;
        v.fuelPrice = 0.0;
        v.maintenancePerKm = 0.0;
        v.peakSurgePct = 0;
        return v;
    }

    private static String verdict(double fare, double km, ProfitCalc.Vehicle v) {
        // Platform 0 and AC on are fixed, so with free() only fare and km decide the verdict.
        return ProfitCalc.calc(fare, km, 0, true, v).verdict;
    }

    @Test public void verdictTurnsAtTheThresholds() {
        ProfitCalc.Vehicle v = free();
        // With net equal to fare at 100 km, 200 accepts, 80 to 199 negotiate and 79 rejects. At 1
        // km, 40 accepts, 22 negotiates and 21 rejects.
        assertEquals("ACCEPT", verdict(200, 100, v));
        assertEquals("NEGOTIATE", verdict(199, 100, v));
        assertEquals("NEGOTIATE", verdict(80, 100, v));
        assertEquals("REJECT", verdict(79, 100, v));
        assertEquals("ACCEPT", verdict(40, 1, v));
        assertEquals("NEGOTIATE", verdict(22, 1, v));
        assertEquals("REJECT", verdict(21, 1, v));

        // Raising minNetProfit to 500 and setting minPerKm to 0 moves 400 at 100 km to NEGOTIATE,
        // yet 40 at 1 km is still accepted.
        v.minNetProfit = 500.0;
        v.minPerKm = 0.0;
        assertEquals("NEGOTIATE", verdict(400, 100, v));
        assertEquals("ACCEPT", verdict(40, 1, v));
    }

    @Test public void commissionComesFromTheVehicleOrThePlatform() {
        ProfitCalc.Vehicle v = free();
        v.commissionPct = null;
        // With commissionPct null, the platform index picks the rate: 3 gives 25%, while 9 and -1
        // fall back to 12%. A commissionPct of 5 overrides the platform.
        assertEquals(250, ProfitCalc.calc(1000, 10, 3, true, v).platformCut, 1e-9);
        assertEquals(120, ProfitCalc.calc(1000, 10, 9, true, v).platformCut, 1e-9);
        assertEquals(120, ProfitCalc.calc(1000, 10, -1, true, v).platformCut, 1e-9);
        v.commissionPct = 5.0;
        assertEquals(50, ProfitCalc.calc(1000, 10, 3, true, v).platformCut, 1e-9);
        // A zero fare or zero km gives null instead of a result.
        assertNull(ProfitCalc.calc(0, 10, 0, true, v));
        assertNull(ProfitCalc.calc(100, 0, 0, true, v));
    }

    @Test public void fuelUsesTheAcFiguresWithFallbacks() {
        ProfitCalc.Vehicle v = free();
        v.fuelPrice = 100.0;
        // Fuel price 100 with no km/l set: AC on uses 11 km/l and AC off uses 14 km/l, so 11 km
        // and 14 km each cost 100.
        assertEquals(100, ProfitCalc.calc(500, 11, 0, true, v).fuelCost, 1e-9);
        assertEquals(100, ProfitCalc.calc(500, 14, 0, false, v).fuelCost, 1e-9);
        v.kmplAcOff = 20.0;
        // With only kmplAcOff set to 20, AC on uses it too: 20 km / 20 km/l x 100 = 100. Once
        // kmplAcOn is 10, the same trip costs 200 with AC on.
        assertEquals(100, ProfitCalc.calc(500, 20, 0, true, v).fuelCost, 1e-9);
        v.kmplAcOn = 10.0;
        assertEquals(200, ProfitCalc.calc(500, 20, 0, true, v).fuelCost, 1e-9);
        assertEquals(100, ProfitCalc.calc(500, 20, 0, false, v).fuelCost, 1e-9);
        v.kmplAcOff = -3.0;
        // A negative kmplAcOff is ignored, and AC off falls back to 14 km/l.
        assertEquals(100, ProfitCalc.calc(500, 14, 0, false, v).fuelCost, 1e-9);
    }

    @Test public void peakHoursAddTheSurge() {
        atHour(8);
        ProfitCalc.Result r = ProfitCalc.calc(500, 10, 0, true);
        // The four-argument calc uses the default vehicle, which adds 25% at 8 o'clock; 254.55 is
        // 10 km / 11 km/l x 280.
        assertEquals(25, r.surgePct);
        // 625 - 75 cut - 254.55 fuel - 20 maintenance.
        assertEquals(275.45, r.net, 0.01);
        ProfitCalc.Vehicle v = free();
        v.peakSurgePct = 40;
        // The vehicle's own peakSurgePct of 40 turns 500 into 700 when there are no costs.
        assertEquals(700, ProfitCalc.calc(500, 10, 0, true, v).net, 1e-9);
        // Noon is outside the peak hours, so there is no surge.
        atHour(12);
        assertEquals(0, ProfitCalc.calc(500, 10, 0, true).surgePct);
    }
}
