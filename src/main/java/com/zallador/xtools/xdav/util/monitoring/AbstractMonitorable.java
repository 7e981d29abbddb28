/*
 * Gives monitorable objects a default tree node built from fields: a name, a parent link, a child
 * list and an attached monitor, with no property values of its own. The fields are protected, so
 * subclasses, and Monitor for its static root, assign them directly.
 */
package com.zallador.xtools.xdav.util.monitoring;

import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.util.ClassName;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link IMonitorable}.
 */
public class AbstractMonitorable implements IMonitorable {

    private final static String LOGNAME = LoggerUtil.getThisClassName();

    private final static String CLASSNAME = new ClassName(LOGNAME).getPlainName();

    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    /**
     * Defaults to empty, which is what gives Monitor's root the path "/".
     */
    protected String monName = "";

    protected IMonitorable monParent = null;

    /**
     * Handed out by reference from getMonChildren, so Monitor's additions go into this list
     * itself.
     */
    protected List monChildren = new ArrayList();

    /**
     * Null until assigned; getMonitor does not set it, and only Monitor's static initializer does,
     * for its root.
     */
    protected Monitor monitor = null;

    /**
     * Reveals the name of this {@link IMonitorable}.
     */
    public String getMonName() {
        return monName;
    }

    /**
     * Sets the parent {@link IMonitorable}.
     */
    public void setParent(IMonitorable monParent) {
        this.monParent = monParent;
    }

    /**
     * Reveals the parent {@link IMonitorable}.
     */
    public IMonitorable getMonParent() {
        return monParent;
    }

    /**
     * Reveals the collection of child {@link IMonitorable}s.
     */
    public List getMonChildren() {
        return monChildren;
    }

    /**
     * Reveals the {@link Monitor} associated with this
     * {@link IMonitorable}.
     */
    public IMonitor getMonitor() {
        return monitor;
    }

    /**
     * Access an externalized property. Default implementation always returns
     * null.
     */
    public Object getMonProperty(String propName) {
        // With this default, a MonitoredProperty on such an object reports null, rendered as the
        // text null in snapshots.
        return null;
    }

}
