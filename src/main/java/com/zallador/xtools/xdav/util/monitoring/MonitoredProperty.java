/*
 * Computes its value on demand by asking the owning monitor's monitorable for the property of the
 * same name, ignoring the inherited numeric value.
 */
package com.zallador.xtools.xdav.util.monitoring;

/**
 * Access to a property off an IMonitorable.
 */
public class MonitoredProperty extends MonitoredItem {

    public MonitoredProperty(String name, IMonitor theMonitor) {
        super(name,theMonitor);
    }

    public Object getValue() {
        return theMonitor.getMonitored().getMonProperty(name);
    }

    public String toString() {
        return "Property_" + this.name;
    }
}
