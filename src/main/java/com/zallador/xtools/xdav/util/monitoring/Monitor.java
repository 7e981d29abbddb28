/*
 * Keeps a process-wide registry of monitorable objects keyed by a slash-separated path built from
 * their names, and gives each registered object a Monitor holding its named counters, timers and
 * properties. getMonitor registers an object and hangs parentless ones under a static root; it can
 * also make an object the new root, which takes over the old root's children. getMonitored looks
 * objects up by path. A Monitor keeps its items both in a map for lookup by name and in a list for
 * registration order, and renders them as an XML snapshot.
 */
package com.zallador.xtools.xdav.util.monitoring;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.util.ClassName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.ProcessingInstruction;
import org.jdom.output.XMLOutputter;

public class Monitor implements IMonitor {

    private final static String LOGNAME = LoggerUtil.getThisClassName();

    private final static String CLASSNAME = new ClassName(LOGNAME).getPlainName();

    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    /**
     * Maps each path from uriFor to its registered monitorable and is shared by all monitors; the
     * root is stored under "/".
     */
    private static Map allMonitored = new HashMap();

    /**
     * Target of the processing instruction that snapshotXML emits when a stylesheet href is given.
     */
    private static String xslPiTarget = "xml-stylesheet";

    /**
     * The static block below registers this empty-named, parentless root under "/" and gives it a
     * monitor. logger, CLASSNAME and allMonitored are declared above it and must stay there,
     * because that registration uses them during class initialization.
     */
    private static IMonitorable root = new AbstractMonitorable();

    static {
        ((AbstractMonitorable) root).monitor = getMonitor(root);
    }

    /**
     * Registers a non-root object. Registering the same path a second time throws unless the
     * object is the root, and each call returns a new Monitor.
     */
    public static Monitor getMonitor(IMonitorable monitorable) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getMonitor", new Object[] { monitorable });

        Monitor monitor = getMonitor(monitorable, false);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getMonitor", monitor);

        return monitor;
    }

    /**
     * With asRoot true the object must have no parent. It receives the old root's children,
     * replaces it under "/", and becomes the node that later parentless registrations attach to.
     */
    public static Monitor getMonitor(IMonitorable monitorable, boolean asRoot) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getMonitor", new Object[] { monitorable, new Boolean(asRoot) });

        String monitorUri = uriFor(monitorable, asRoot);

        // Move the entire registered monitorable tree under the new root.
        if (root != monitorable && asRoot) {
            // Children are copied by reference. The old root keeps its own list, and no child's
            // parent link is changed.
            monitorable.getMonChildren().addAll(root.getMonChildren());
            root = monitorable;
        }

        // Check if already registered.
        // Note: if makes new root then replaces old.
        Object displaced = allMonitored.put(monitorUri, monitorable);
        if (displaced != null) {
            // Only the root may replace an existing entry, as when a new root takes "/". Any other
            // clash throws, such as a second parentless object with an empty name that also lands
            // on "/".
            if (root != monitorable) {
                allMonitored.put(monitorUri, displaced);
                throw new RuntimeException("IMonitorable " + monitorUri + " already registered");
            }
            logger.fine(CLASSNAME, "getMonitor", "Displaced root " + monitorUri);
        }

        if (logger.isLoggable(Level.FINE))
            logger.fine(CLASSNAME, "getMonitor", "Registered " + monitorUri);

        // Register under root if necessary.
        if (root != monitorable) {
            // Objects with a parent are left out of the root's list, so only top-level
            // registrations appear as root children.
            if (monitorable.getMonParent() == null)
                root.getMonChildren().add(monitorable);
        }

        // The Monitor is not stored on the monitorable, so callers must keep the returned
        // instance.
        Monitor monitor = new Monitor(monitorable);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getMonitor", monitor);

        return monitor;

    }

    /**
     * Walks parent links upward, prepending each name and a slash, and finishes with a leading
     * slash. For "b" under a parentless "a", the buffer goes "b", "/b", "a/b", then "/a/b"; a
     * parentless "x" maps to "/x", and asRoot always yields "/".
     */
    static String uriFor(IMonitorable monitorable, boolean asRoot) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "uriFor", new Object[] { monitorable, new Boolean(asRoot) });

        String uri = null;
        if (!asRoot) {
            StringBuffer b = new StringBuffer();
            b.insert(0, monitorable.getMonName());
            while (monitorable.getMonParent() != null) {
                b.insert(0, '/');
                monitorable = monitorable.getMonParent();
                b.insert(0, monitorable.getMonName());
            }
            b.insert(0, '/');
            uri = b.toString();
        } else {
            // A root must be at the top of its own parent chain.
            if (monitorable.getMonParent() != null)
                throw new IllegalStateException("Monitorable '" + monitorable.getMonName() + "' cannot be root, "
                        + "because has parent '" + monitorable.getMonParent().getMonName() + "'");
            uri = "/";
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "uriFor", uri);
        return uri;
    }

    /**
     * Returns null for an unregistered path, and for every path after clear().
     */
    public static IMonitorable getMonitored(String monReference) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getMonitored", new Object[] { monReference });

        IMonitorable xmlMonitored = (IMonitorable) allMonitored.get(monReference);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getMonitored", xmlMonitored);

        return xmlMonitored;
    }

    /**
     * Empties only the registry: the root field, the child lists and existing Monitor instances
     * stay as they are, and registering the same objects again no longer throws.
     */
    public static void clear() {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "clear");

        allMonitored.clear();

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "clear");
    }

    /**
     * Returns the map's live values view, so later registrations and removals show through, in no
     * defined order.
     */
    public static Collection xslPiTargetored() {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getAllMonitored");

        Collection all = allMonitored.values();

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getAllMonitored", all);

        return all;
    }

    /**
     * Name-to-item lookup used for duplicate checks, resets and enable switches.
     */
    private Map items = new HashMap();

    /**
     * Holds the same items in registration order, which fixes their order in snapshots.
     */
    private List itemsList = new ArrayList();

    private IMonitorable monitored;

    /**
     * Reported by isEnabled; only the all-items setEnabled changes it.
     */
    private boolean enabled = true;

    /**
     * Reused for every snapshot; it indents with two spaces, and its second argument turns on
     * newlines.
     */
    private XMLOutputter xmlOut = new org.jdom.output.XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));

    private Monitor(IMonitorable monitored) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "<init>", new Object[] { monitored });

        this.monitored = monitored;

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "<init>");
    }

    /**
     * Every call creates and registers a new timer, so each name can be requested only once. A
     * repeat throws, so the caller must keep the returned instance.
     */
    public synchronized MonitoredTimer getTimer(String itemName) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getTimer", new Object[] { itemName });

        MonitoredTimer monitoredTimer = new MonitoredTimer(itemName, this);
        if (items.put(itemName, monitoredTimer) != null)
            throw new IllegalStateException("Timer " + itemName + " already registered");
        itemsList.add(monitoredTimer);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getTimer", monitoredTimer);

        return monitoredTimer;
    }

    public synchronized MonitoredCounter getCounter(String itemName) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getCounter", new Object[] { itemName });

        MonitoredCounter monitoredCounter = new MonitoredCounter(itemName, this);
        if (items.put(itemName, monitoredCounter) != null)
            throw new IllegalStateException("Counter " + itemName + " already registered");
        itemsList.add(monitoredCounter);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getCounter", monitoredCounter);

        return monitoredCounter;
    }

    /**
     * Properties read their value from the monitorable's getMonProperty at snapshot time, so
     * nothing is returned here.
     */
    public synchronized void registerProperty(String itemName) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "registerProperty", new Object[] { itemName });

        MonitoredProperty monitoredProperty = new MonitoredProperty(itemName, this);
        if (items.put(itemName, monitoredProperty) != null)
            throw new IllegalStateException("Property " + itemName + " already registered");
        itemsList.add(monitoredProperty);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "registerProperty", itemName);
    }

    public boolean isEnabled() {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "isEnabled");

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "isEnabled", new Boolean(enabled));

        return enabled;
    }

    public IMonitorable getMonitored() {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getMonitored");

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getMonitored", monitored);

        return monitored;
    }

    public String snapshotXML() throws IOException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "snapshotAsXML");

        String xml = snapshotXML(null, null);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "snapshotAsXML", xml);

        return xml;
    }

    /**
     * Each item becomes one child of a snapshot element, named after the item's class. For
     * example, a counter named hits at 3 gives a counter element with name hits and text 3.
     */
    public String snapshotXML(String xslMediaType, String xslHref) throws IOException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "snapshotAsXML", new Object[] { xslMediaType, xslHref });

        // Created without a root so that the stylesheet instruction, when present, comes before
        // the root element set below.
        Document doc = new Document((Element) null);

        // A null or empty href means no stylesheet instruction; the media type only matters when
        // an href is present.
        if (xslHref != null && xslHref.length() != 0) {
            if (xslMediaType == null || xslMediaType.length() == 0)
                xslMediaType = "text/xsl";
            Map data = new HashMap();
            data.put("type", xslMediaType);
            data.put("href", xslHref);
            ProcessingInstruction pi = new ProcessingInstruction(xslPiTarget, data);
            doc.addContent(pi);
        }

        Element rootEl = new Element("snapshot");
        rootEl.setAttribute("monitored", this.getMonitored().getMonName());
        doc.setRootElement(rootEl);

        for (Iterator itemsIter = itemsList.iterator(); itemsIter.hasNext();) {
            MonitoredItem item = (MonitoredItem) itemsIter.next();
            Element el = null;

            if (item instanceof MonitoredCounter) {
                el = new Element("counter");

            } else if (item instanceof MonitoredTimer) {
                el = new Element("timer");

            } else if (item instanceof MonitoredProperty) {
                el = new Element("property");

            } else {
                el = new Element("item");
            }

            el.setAttribute("name", String.valueOf(item.getName()));

            // Element values are nested as they are and strings become text; anything else,
            // including the Long totals of counters and timers, goes through String.valueOf.
            Object o = item.getValue();
            if (o instanceof Element)
                el.addContent((Element) o);
            else if (o instanceof String)
                el.addContent((String) o);
            else
                el.addContent(String.valueOf(o));
            rootEl.addContent(el);
        }

        String xml = xmlOut.outputString(doc);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "snapshotAsXML", xml);

        return xml;
    }

    public void resetAllItems() {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "resetAllItems");

        // Walks the map in hash order. Properties are reset too, which zeroes their unused value
        // field without changing what they report.
        Collection allValues = items.values();
        for (Iterator iter = allValues.iterator(); iter.hasNext();) {
            MonitoredItem item = (MonitoredItem) iter.next();
            item.reset();
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "resetAllItems");
    }

    public void resetItem(String itemName) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "resetItem", new Object[] { itemName });

        getItem(itemName).reset();

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "resetItem");
    }

    /**
     * Sets the flag on every current item; items registered afterwards still start enabled,
     * whatever this monitor's flag says.
     */
    public void setEnabled(boolean enabled) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "setEnabled", new Object[] { new Boolean(enabled) });

        this.enabled = enabled;
        for (Iterator iter = items.values().iterator(); iter.hasNext();) {
            ((MonitoredItem) iter.next()).setEnabled(enabled);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "setEnabled");
    }

    /**
     * Changes one item only and leaves isEnabled as it was; an unknown name throws through
     * getItem.
     */
    public void setEnabled(boolean isEnabled, String monItem) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "setEnabled", new Object[] { new Boolean(isEnabled), monItem });

        getItem(monItem).setEnabled(isEnabled);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "setEnabled");
    }

    /**
     * Throws for an unknown name instead of returning null, so resetItem and setEnabled fail at
     * once.
     */
    private MonitoredItem getItem(String itemName) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getItem", new Object[] { itemName });

        MonitoredItem item = (MonitoredItem) items.get(itemName);
        if (item == null)
            throw new RuntimeException("Item " + itemName + " not registered");

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getItem", item);

        return item;
    }

    /**
     * The path is recomputed from the current names and parents, so the entry is removed only if
     * they still match those at registration. The object stays in any child list, and its Monitor
     * keeps working.
     */
    public static void deregister(IMonitorable monitorable) {
        String monitorUri = uriFor(monitorable, false);
        allMonitored.remove(monitorUri);
    }

    public String toString() {
        return "Monitor_on_" + monitored.getMonName();
    }
}
