/*
 * Accumulates elapsed milliseconds across start/stop pairs: start hands the caller a Date token,
 * and stop adds the time since that token. While disabled, start returns null and stop adds
 * nothing, and a null token counts as zero. isRunning only records whether a start came last.
 */
package com.zallador.xtools.xdav.util.monitoring;

import java.util.Date;

public class MonitoredTimer extends MonitoredItem {

    private boolean isRunning = false;

    public MonitoredTimer(String itemName, IMonitor theMonitor) {
        super(itemName, theMonitor);
    }

    /**
     * The returned token must be passed back to stop; separate tokens let overlapping timings all
     * add to the one total.
     */
    public synchronized Object start() {
        Date st = null;
        if (this.enabled) {
            isRunning = true;
            st = new Date();
        }
        return st;
    }

    public synchronized void stop(Object st) {
        if (this.enabled) {
            value += runsMilliSeconds(st);
            isRunning = false;
        }
    }

    /**
     * Before disabling, stop(null) runs while still enabled, which adds zero and clears isRunning.
     */
    public boolean setEnabled(boolean b) {
        if (b == false)
            stop(null);
        return super.setEnabled(b);
    }

    /**
     * Zeroes the total only; tokens already handed out stay valid, so a later stop still adds time
     * measured from its original start.
     */
    public void reset() {
        if (isRunning)
            start();
        value = 0;
        super.reset();
    }

    private long runsMilliSeconds(Object st) {
        long dt = 0;
        if (st != null) {
            // Difference of Date.getTime values, in milliseconds since the token was created.
            dt = (new java.util.Date()).getTime() - ((java.util.Date) st).getTime();
        } else {
            // null start time can occur when operation no ops due to being disabled
        }
        return dt;
    }

    public String toString() {
        return "Timer_" + this.name;
    }
}
