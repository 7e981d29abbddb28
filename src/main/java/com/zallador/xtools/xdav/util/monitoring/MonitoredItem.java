/*
 * Holds the state every monitored item shares: a name used for lookup and ordering, the owning
 * monitor, an enabled flag, and a long value that counters and timers accumulate and reset zeroes.
 */
package com.zallador.xtools.xdav.util.monitoring;

/**
 * Monitors, or provides access to, the externalization of some state of the resource
 * associated through an {@link IMonitor} {@link IMonitorable}.
 * <p>
 * It can provide a feed for such as a
 * counter - a cumulative integer (perhaps of events or occurrences), a timer -
 * for accumulating elapsed time intervals, or a property - such as a variable off
 * the monitored.
 * <p>
 * All data monitoring items are enabled by default.
 */
public abstract class MonitoredItem implements Comparable {

    /**
     * Accumulated by subclasses and boxed by getValue; MonitoredProperty ignores it.
     */
    protected long value = 0;

    protected String name;

    protected IMonitor theMonitor;

    protected boolean enabled = true;

    public MonitoredItem(String name, IMonitor theMonitor) {
        this.name = name;
        this.theMonitor = theMonitor;
    }

    public synchronized void reset() {
        value = 0;
    }

    /**
     * Returns the previous flag so a caller can restore it. MonitoredTimer overrides this to close
     * a running interval first.
     */
    public boolean setEnabled(boolean enabled) {
        boolean oldValue = this.enabled;
        this.enabled = enabled;
        return oldValue;
    }

    /**
     * Always a Long here, which MonitoredRatio relies on when it casts.
     */
    public Object getValue() {
        return new Long(value);
    }

    public String getName() {
        return name;
    }

    /**
     * Orders items by name only. A non-item argument throws ClassCastException, and a null name
     * throws NullPointerException.
     */
    public int compareTo(Object o) {
        return name.compareTo(((MonitoredItem) o).getName());
    }
}
