/*
 * Estimates a driver's net profit on a ride from fare and distance, and grades it ACCEPT,
 * NEGOTIATE or REJECT. calc adds a time-of-day surge, subtracts commission, fuel and maintenance,
 * then compares net and profit per km against thresholds. An optional Vehicle overrides the
 * built-in defaults field by field.
 */
package com.norderen.app.bubble;

import java.util.Calendar;

final class ProfitCalc {

    /**
     * Commission percentages, index-aligned with PLATFORM_NAMES; calc picks one through
     * platformIndex.
     */
    static final int[] PLATFORM_COMM = { 12, 8, 20, 25, 18, 15 };
    static final String[] PLATFORM_NAMES = { "Yango", "InDrive", "Careem", "Uber", "Bykea", "RO Drive" };

    static final int PEAK_SURGE_PCT = 25;
    static final int FUEL_PRICE_RS_L = 280;
    static final int MAINT_RS_PER_KM = 2;

    /**
     * Hours of day, 0 to 23, in which the surge applies, checked against the device's local clock.
     */
    static final int[] PEAK_HOURS = { 7, 8, 9, 17, 18, 19, 20 };

    static final class Vehicle {
        Double kmplAcOn;
        Double kmplAcOff;
        Double fuelPrice;
        Double maintenancePerKm;
        Double commissionPct;
        Double minNetProfit;
        Double minPerKm;
        Integer peakSurgePct;
    }

    static final class Result {
        int surgePct;
        double surgedFare;
        double platformCut;
        double fuelCost;
        double maintCost;
        double net;
        double perKm;
        String verdict;
    }

    /**
     * Passes a fuel economy on only if it is finite and positive, so zero, negative, NaN or
     * infinite figures count as missing.
     */
    private static Double posKmpl(Double v) {
        return (v != null && v > 0 && !v.isNaN() && !v.isInfinite()) ? v : null;
    }

    static Result calc(double fare, double km, int platformIndex, boolean acOn) {
        return calc(fare, km, platformIndex, acOn, null);
    }

    static Result calc(double fare, double km, int platformIndex, boolean acOn, Vehicle vehicle) {
        // A non-positive fare or km gives null instead of a Result, and an out-of-range platform
        // index falls back to index 0.
        if (fare <= 0 || km <= 0) return null;
        if (platformIndex < 0 || platformIndex >= PLATFORM_COMM.length) platformIndex = 0;
        Result r = new Result();

        // A vehicle's peakSurgePct is used as given whenever it is set, even zero; outside
        // PEAK_HOURS surgePct stays 0.
        int peakPct = (vehicle != null && vehicle.peakSurgePct != null) ? vehicle.peakSurgePct : PEAK_SURGE_PCT;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        r.surgePct = 0;
        for (int h : PEAK_HOURS) {
            if (h == hour) { r.surgePct = peakPct; break; }
        }

        double fuelPerL = FUEL_PRICE_RS_L, maintPerKm = MAINT_RS_PER_KM, commPct = 0;
        // 11 km/l is the AC-on default; the branches below switch to 14 km/l for AC off when no
        // usable figure exists.
        double kmpl = 11;

        if (vehicle != null) {
            Double on = posKmpl(vehicle.kmplAcOn), off = posKmpl(vehicle.kmplAcOff);
            // With AC on the AC-ON figure is used, falling back to the AC-OFF one; with AC off only
            // the AC-OFF figure is used. Without a usable figure the defaults (11 / 14 km/l) apply.
            Double fromTrip = acOn ? on : off;
            Double fromCar  = (fromTrip != null) ? fromTrip : off;
            if (fromCar != null)            kmpl = fromCar;
            else if (!acOn)                 kmpl = 14;
            fuelPerL    = (vehicle.fuelPrice != null) ? vehicle.fuelPrice : FUEL_PRICE_RS_L;
            maintPerKm  = (vehicle.maintenancePerKm != null) ? vehicle.maintenancePerKm : MAINT_RS_PER_KM;
            commPct     = (vehicle.commissionPct != null) ? vehicle.commissionPct : PLATFORM_COMM[platformIndex];
        } else {
            if (!acOn) kmpl = 14;
            commPct = PLATFORM_COMM[platformIndex];
        }

        // Worked example with no vehicle, off-peak, fare 500, km 10, 8% commission, AC on: surged
        // fare 500, cut 40, fuel 10/11*280 ≈ 254.55, maintenance 20, net ≈ 185.45, per km ≈ 18.55.
        r.surgedFare  = fare * (1 + r.surgePct / 100.0);
        r.platformCut = r.surgedFare * commPct / 100.0;
        r.fuelCost    = km / Math.max(kmpl, 0.1) * fuelPerL;
        r.maintCost   = km * maintPerKm;
        r.net         = r.surgedFare - r.platformCut - r.fuelCost - r.maintCost;
        r.perKm       = r.net / Math.max(km, 0.1);

        // A vehicle's threshold is taken only when it is positive; otherwise the defaults are 200
        // net and 40 per km.
        double minNet = (vehicle != null && vehicle.minNetProfit != null && vehicle.minNetProfit > 0)
                ? vehicle.minNetProfit : 200;
        double minPerKm = (vehicle != null && vehicle.minPerKm != null && vehicle.minPerKm > 0)
                ? vehicle.minPerKm : 40;

        // Meeting either threshold alone is enough for ACCEPT, and NEGOTIATE needs 40% of the net
        // threshold or 55% of the per-km one. In the example above, 185.45 misses 200 and 18.55
        // misses 40, but 185.45 ≥ 80, so the verdict is NEGOTIATE.
        if (r.net >= minNet || r.perKm >= minPerKm) r.verdict = "ACCEPT";
        else if (r.net >= minNet * 0.4 || r.perKm >= minPerKm * 0.55) r.verdict = "NEGOTIATE";
        else r.verdict = "REJECT";
        return r;
    }

    private ProfitCalc() {}
}
