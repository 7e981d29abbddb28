/*
 * Abstract base for the command-line enablers: the constructor records the server URL and store
 * name, and each subclass implements webdavEnableTaminoCollection to run its own enabling strategy
 * with them.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;

/**
 * <code>TaminoCollectionEnabler</code> is the abstract base class
 *  for collection enablers which web-dav enable a Tamino Collection.<br><br>
 *
 * @see NestedDirTaminoCollectionEnabler
 * @see BasicTaminoCollectionEnabler
 */
public abstract class TaminoCollectionEnabler implements XGlobals {

    private static final String LOGNAME = LoggerUtil.getThisClassName();

    private static Logger logger = LoggerFactory.getLogger(LOGNAME);


    protected XUtilDbSession dbSession = null;
    /**
     * Set once by the constructor and read by subclasses when they create their
     * CheckAndRepairHandler.
     */
    protected String url = null;
    /**
     * Kept from construction, though the subclasses shown enable the store passed to
     * webdavEnableTaminoCollection.
     */
    protected String store = null;

    /**
     * Constructs a new <code>TaminoCollectionEnabler</code>.
     *
     * @param url            URL of the Tamino WebDAV Server
     *                       NOTE:
     *                       If the Tamino WebDAV Server will be up during enabling,
     *                       the Enabler Tool will use this URL to
     *                       temporary lock the store. Therefore, it is very
     *                       important to provide here the correct URL.
     * @param store          store for which the TaminoCollectionEnabler will be executed
     *
     * @exception Exception  general error occured
     *
     */

    public TaminoCollectionEnabler(String url, String store)
           throws Exception {

        // Entry and exit are traced only when FINE logging is on, and neither argument is checked,
        // so null values are stored as given.
        if (logger.isLoggable(Level.FINE)) logger.entering(LOGNAME, "<init>", new Object[] { url, store});

        this.url = url;
        this.store = store;

        if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "<init>");

    }

    /**
     * Web-dav enables the Tamino collection mapped by the given store.
     *
     * @param store
     * store
     *
     */
    public abstract void webdavEnableTaminoCollection(String store);

}
