/*
 * Declares a named tree node whose names, joined along parent links, form its registry path in
 * Monitor, plus its monitor and a property lookup.
 */
package com.zallador.xtools.xdav.util.monitoring;

import java.util.List;

/**
 * Interface for registering and accessing monitoring data/resources/services/
 * for an associated {@link IMonitor}.
 */
public interface IMonitorable {

    public String getMonName();

    public IMonitorable getMonParent();

    public List getMonChildren();

    public IMonitor getMonitor();

    public Object getMonProperty(String propName);

}
