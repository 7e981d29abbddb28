/*
 * Declares what callers may do with a monitor without reaching its items: read back the
 * monitorable it serves, render the current item values as an XML snapshot, and reset or enable
 * items, either all at once or one by name.
 */
package com.zallador.xtools.xdav.util.monitoring;

import java.io.IOException;

/**
 * Interface for registering and accessing monitoring data/resources/services/
 * for an associated {@link IMonitorable}.
 * <p>
 * Anything can be monitored using {@link MonitoredItem}s registered with an
 * {@link IMonitor}.
 * <p>
 * An {@link IMonitor} can be altered, however, there is no access to the
 * <code>items</code> it holds.
 */

public interface IMonitor {

    /**
     * Reveals the associated {@link IMonitorable}.
     */
    public IMonitorable getMonitored();

    /**
     * Renders every item with no stylesheet instruction; in Monitor this is the two-argument form
     * called with nulls.
     */
    public String snapshotXML() throws IOException;

    /**
     * In Monitor, a non-empty href adds an xml-stylesheet processing instruction ahead of the
     * snapshot root, and the media type defaults to text/xsl when it is null or empty.
     */
    public String snapshotXML(String ppiMediaType, String href) throws IOException;

    /**
     * Reset all {@link MonitoredItem}s attached to this {@link IMonitor}.
     * <p>
     * For each one, the underlying business logic is triggered so that it can
     * reset some state.
     * 
     * @see MonitoredItem#reset()
     * @see IMonitor#resetItem(String)
     */
    public void resetAllItems();

    /**
     * Resets a {@link MonitoredItem} attached to this {@link IMonitor} by name.
     * <p>
     * The underlying business logic is triggered so that it can reset some
     * state.
     * 
     * @see MonitoredItem#reset()
     * @see IMonitor#resetAllItems()
     */
    public void resetItem(String itemName);

    /**
     * Switches the enabled state for all {@link MonitoredItem}s.
     */
    public void setEnabled(boolean enabled);

    /**
     * Switches the enabled state for a {@link MonitoredItem} by name.
     */
    public void setEnabled(boolean enabled, String itemName);

}
