/*
 * Keeps a running long total that callers raise or lower by one or by any amount, and drops
 * changes while disabled. The update methods synchronize on the counter.
 */
package com.zallador.xtools.xdav.util.monitoring;

public class MonitoredCounter extends MonitoredItem {

    public MonitoredCounter(String itemName, IMonitor theMonitor) {
        super(itemName, theMonitor);
    }

    public synchronized void increment() {
        increment(1);
    }

    /**
     * A negative amount lowers the total. There is no range check, so a sum past Long.MAX_VALUE
     * wraps to negative under long arithmetic.
     */
    public synchronized void increment(long plus) {
        if (this.enabled)
            value += plus;
    }

    public synchronized void decrement() {
        decrement(1);
    }

    public synchronized void decrement(long minus) {
        if (this.enabled)
            value -= minus;
    }

    public String toString() {
        return "Counter_" + this.name;
    }

}
