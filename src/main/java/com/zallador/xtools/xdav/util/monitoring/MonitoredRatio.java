/*
 * Derives a float from the current values of two items as part over whole, optionally as one minus
 * that, optionally scaled by 100. Nothing is stored, so every read reflects the latest values.
 */
package com.zallador.xtools.xdav.util.monitoring;

/**
 * Ratio of a part to a whole MonitoredItem, optionally complemented and/or
 * expressed as a percentage.
 */
public class MonitoredRatio {

    private MonitoredItem whole = null;

    private MonitoredItem part = null;

    private boolean asPercentage = false;

    private boolean complemented = false;

    public MonitoredRatio(MonitoredItem whole, MonitoredItem part, boolean asPercentage, boolean complemented) {
        this.whole = whole;
        this.part = part;
        this.asPercentage = asPercentage;
        this.complemented = complemented;
    }

    public float getValue() {
        // Both items must return a Long from getValue, so counters and timers work, while a
        // property fails with ClassCastException.
        long w = ((Long) whole.getValue()).longValue();
        long p = ((Long) part.getValue()).longValue();
        // A zero whole gives 0 rather than NaN. For example, whole 8 and part 2 give 0.25;
        // complemented, that is 0.75, or 75 as a percentage.
        float frac = w != 0 ? (float) p / (float) w : 0;
        if (complemented)
            frac = 1.0f - frac;
        if (asPercentage)
            frac = 100 * frac;
        return frac;
    }

    public String toString() {
        String outStr = null;
        if (asPercentage) {
            // Math.round turns 33.33 into 33, so the result is "33 %".
            String percentString = String.valueOf(Math.round(getValue()));
            outStr = percentString + " %";
        } else {
            outStr = String.valueOf(getValue());
        }
        return outStr;
    }
}
