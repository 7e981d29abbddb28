/*
 * Routes writes and deletes under per-store folders, turning two special XML files into actions
 * and passing all other files to the ordinary file store. On initialization it makes one folder
 * per configured store, drops repair-mode tokens of stores that are already open, and deletes
 * folders of stores no longer configured. Writing StartRepairer.xml parses the upload into an
 * XStartRepairerCommand and runs a CheckAndRepairHandler on a new XRepairerThread. Writing or
 * removing RepairModeToken.xml switches the named XParentStore into or out of repair mode.
 * UriHandler splits each relative URI into folder and file names, and the special files are stored
 * only when their type reports itself persistent.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XConflictException;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.store.XParentStore;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.XFileStore;
import com.zallador.xtools.xdav.util.XUtil;
import com.zallador.xtools.xdav.util.configuration.XDomainFileHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.Scope;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.RevisionAlreadyExistException;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.macro.ConflictException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * File store with one subfolder per defined store. Writing StartRepairer.xml into a store folder
 * starts a repairer thread for that store; writing RepairModeToken.xml sets the store into repair-mode,
 * removing it releases the repair-mode.
 */
public class XRepairerStore extends XFileStore implements XGlobals 
{
    /**
     * The fully qualified class name is used as the logger name, and its plain form is used in the
     * entering and exiting trace calls.
     */
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    /**
     * Default constructor.
     */
    public XRepairerStore() {
        final String METHOD = "<init>";
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, METHOD);
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, METHOD);
    }

    /**
     * Looks only at whether the token file is present under rootpath/storeName; its content is
     * never read here.
     */
    public boolean existsRepairModeToken(String storeName) {
        final String METHOD = "existsRepairModeToken";
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, METHOD, new Object[]{ storeName });
        boolean exists = false;
        
        File file = new File(rootpath + "/" + storeName + "/" + "RepairModeToken.xml");
        
        if (file.exists()) {
            exists = true;
        }
        
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, METHOD, new Boolean(exists));
        return exists;
    }

    /**
     * The base store is initialized first; the steps below then read rootpath and namespace.
     */
    public synchronized void initialize(NamespaceAccessToken token) throws ServiceInitializationFailedException {
        final String METHOD = "initialize";
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, METHOD, new Object[]{token == null ? null : token.getName()});

        super.initialize(token);
        try {
            File f = new File(rootpath);
            if (!f.exists()) {
                // mkdir creates only the last path level, and its result is not checked.
                f.mkdir();
            }
            
            // get all defined stores
            List storeNames = (new XDomainFileHandler()).getStoreNames(namespace.getName());
            for (Iterator it = storeNames.iterator(); it.hasNext();) {
                // create/ensure repair-subfolder
                String storeName = (String) it.next();
                File f2 = new File(rootpath + "/" +  storeName);
                if (!f2.exists()) {
                    f2.mkdir();
                }
                // check if store is set into repair-mode and if it is open
                XParentStore store = ((XParentStore) namespace.getStore(new Scope("/" + storeName)));
                // The token is removed only when the target store exists and reports itself
                // initialized; otherwise it stays on disk.
                if (existsRepairModeToken(storeName) && store != null && store.isInitialized()) {
                    // if so - remove the token
                    removeRepairModeToken(storeName);
                }
            }
            
            // delete unknown stores-folder
            File[] fs = f.listFiles();
            for (int i = 0; i < fs.length; i++) {
                File actF = fs[i];
                if (actF.isDirectory()) {
                    if (actF.exists() && !storeNames.contains(actF.getName())) {
                        // Only the direct children are deleted before the folder itself, and no
                        // File.delete result is checked.
                        File fs2[] = actF.listFiles();
                        for  (int j = 0; j < fs2.length; j++) {
                            fs2[j].delete();
                        }
                        actF.delete();
                    }
                }
            }
        } 
        catch (XException e) {
            // Configuration and lookup failures surface as an initialization failure of this
            // service.
            throw new ServiceInitializationFailedException(this, e);
        }
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, METHOD);
    }

    /**
     * Deletes the file directly and does not go through removeRevisionContent, so it never calls
     * releaseRepairMode on the store.
     */
    public void removeRepairModeToken(String storeName) {
        File f = new File(rootpath + File.separator + storeName + File.separator + "RepairModeToken.xml");
        if (f.exists()) {
            f.delete();
        }
    }    
    
    /**
     * Chooses a branch by the last URI segment, ignoring case: StartRepairer.xml starts a repair
     * run, RepairModeToken.xml enters repair mode, and anything else is stored normally.
     */
    public void createRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor, NodeRevisionContent content) throws ServiceAccessException, RevisionAlreadyExistException {
        final String METHOD = "createRevisionContent";
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, METHOD, new Object[]{uri, revisionDescriptor == null ? null : revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName(), content});
        String path  = uri.toString();
        String relative = uri.getRelative();
        UriHandler uriHandler = new UriHandler(relative);
        // Yields null unless the URI is a single folder or exactly folder/file.xml, for example
        // "store1/StartRepairer.xml" gives "store1".
        String storeName = uriHandler.getStoreName();
        
        if (XStartRepairerCommand.START_REPAIRER.equalsIgnoreCase(uriHandler.getFileName())) {
            // Start Repairer
            content.getContentBytes();
            XStartRepairerCommand c = null;
            try {
                // Parse failures are wrapped as a ConflictException on the written path, so the
                // client sees the write refused.
                c = new XStartRepairerCommand(storeName, content.streamContent());
            }
            catch (IOException ex) {
                ex.printStackTrace();
                throw new ServiceAccessException(this, new ConflictException(path, ex));
            }
            catch (JDOMException ex) {
                ex.printStackTrace();
                throw new ServiceAccessException(this, new ConflictException(path, ex));
            }
            logger.info("Starting Repairer on " + c.store + " ...", new Object[] {c.url, new Boolean(c.checkOnly)});
            // The repair runs on its own thread, so this call returns as soon as the thread
            // starts, and errors from the run never reach the client.
            XRepairerThread repairer = new XRepairerThread(c);
            repairer.start();
            // PERSISTENT is false, so the command file is not saved; the caches are cleared
            // instead.
            if (XStartRepairerCommand.isPersistent()) {
                super.createRevisionContent(uri, revisionDescriptor, content);
            }
            else {
                clearCaches();
            }
        }
        else if ("RepairModeToken.xml".equalsIgnoreCase(uriHandler.getFileName())) {
            // Start Repair-mode
            content.getContentBytes();
            XRepairModeToken c = null;
            try {
                c = new XRepairModeToken(content.streamContent());
            }
            catch (IOException ex) {
                ex.printStackTrace();
                throw new ServiceAccessException(this, new ConflictException(path, ex));
            }
            catch (JDOMException ex) {
                ex.printStackTrace();
                throw new ServiceAccessException(this, new ConflictException(path, ex));
            }
            // The store named by the URI's first segment enters repair mode using the token's
            // open-transaction handling and wait timeout.
            XParentStore store = ((XParentStore) namespace.getStore(new Scope("/" + uriHandler.getStoreName())));
            if (store == null) {
                throw new ServiceAccessException(this, new ConflictException(path));
            }
            try {
                store.setRepairMode(c.getOnOpenTA(), c.getWaitTimeout());
            }
            catch (XConflictException e) {
                e.printStackTrace();
                throw new ServiceAccessException(this, new ConflictException(path, e));
            }
            catch (XException e) {
                throw new ServiceAccessException(this, e);
            }

            // Only when the token type reports itself persistent is the file written, and only
            // then can existsRepairModeToken find it on disk.
            if (XRepairModeToken.isPersistent()) {
                super.createRevisionContent(uri, revisionDescriptor, content);
            }
            else {
                clearCaches();
            }
        }
        else {
            super.createRevisionContent(uri, revisionDescriptor, content);
        }
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, METHOD);
    }

    /**
     * Mirrors createRevisionContent: deleting RepairModeToken.xml always releases repair mode, and
     * the stored file is removed only for persistent types.
     */
    public void removeRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException {
        final String METHOD = "removeRevisionContent";
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, METHOD, new Object[]{uri, revisionDescriptor == null ? null : revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName()});
        String path  = uri.toString();
        String relative = uri.getRelative();
        UriHandler uriHandler = new UriHandler(relative);
        if (XStartRepairerCommand.START_REPAIRER.equalsIgnoreCase(uriHandler.getFileName())) {
            if (XStartRepairerCommand.isPersistent()) {
                super.removeRevisionContent(uri, revisionDescriptor);
            }
        }
        else if ("RepairModeToken.xml".equalsIgnoreCase(uriHandler.getFileName())) {
            // A failure to release is reported as a conflict on the deleted path, and then nothing
            // is removed.
            XParentStore store = ((XParentStore) namespace.getStore(new Scope("/" + uriHandler.getStoreName())));
            try {
                store.releaseRepairMode();
            }
            catch (XException e) {
                throw new ServiceAccessException(this, new ConflictException(path, e));
            }
            if (XRepairModeToken.isPersistent()) {
                super.removeRevisionContent(uri, revisionDescriptor);
            }
        }
        else {            
            super.removeRevisionContent(uri, revisionDescriptor);
        }
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, METHOD);
    }

    /**
     * Applies the same persistence rule to descriptors, so a special file whose content is not
     * kept gets no descriptor either.
     */
    public void createRevisionDescriptor(Uri uri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException {
        final String METHOD = "createRevisionDescriptor";
            if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, METHOD, new Object[]{uri, revisionDescriptor == null ? null : revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName()});
            uri.toString();
            String relative = uri.getRelative();
            UriHandler uriHandler = new UriHandler(relative);
            if (XStartRepairerCommand.START_REPAIRER.equalsIgnoreCase(uriHandler.getFileName())) {
                if (XStartRepairerCommand.isPersistent()) {
                    super.createRevisionDescriptor(uri, revisionDescriptor);
                 }
            }
            else if ("RepairModeToken.xml".equalsIgnoreCase(uriHandler.getFileName())) {
                if (XRepairModeToken.isPersistent()) {
                    super.createRevisionDescriptor(uri, revisionDescriptor);
                 }
            }
            else {            
                super.createRevisionDescriptor(uri, revisionDescriptor);
            }
            if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, METHOD);
    }

    /**
     * Same rule again, so descriptor sets of non-persistent special files never reach the base
     * store.
     */
    public void storeRevisionDescriptors(Uri uri, NodeRevisionDescriptors revisionDescriptors) throws ServiceAccessException, RevisionDescriptorNotFoundException {
        final String METHOD = "storeRevisionDescriptors";
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, METHOD, new Object[]{uri, revisionDescriptors == null ? null : revisionDescriptors.getUri()});
        uri.toString();
        String relative = uri.getRelative();
        UriHandler uriHandler = new UriHandler(relative);
        if (XStartRepairerCommand.START_REPAIRER.equalsIgnoreCase(uriHandler.getFileName())) {
            if (XStartRepairerCommand.isPersistent()) {
                super.storeRevisionDescriptors(uri, revisionDescriptors);
            }
        }
        else if ("RepairModeToken.xml".equalsIgnoreCase(uriHandler.getFileName())) {
            if (XRepairModeToken.isPersistent()) {
                super.storeRevisionDescriptors(uri, revisionDescriptors);
             }
        }
        else {            
            super.storeRevisionDescriptors(uri, revisionDescriptors);
        }
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, METHOD);
    }
    
    /**
     * Carries one parsed start command into a background run; each upload creates a new thread.
     */
    static class XRepairerThread extends Thread {

        XStartRepairerCommand start = null;
        
        XRepairerThread(XStartRepairerCommand start) {
            this.start = start;
        }
        
        public void run() {
            // The handler is built from the command's url, and check receives the store, the
            // open-transaction code, the check-only flag and the timeout.
            CheckAndRepairHandler handler = new CheckAndRepairHandler(start.url);
            handler.check(start.store, start.onOpenTA, start.checkOnly, start.waitTimeout);
        }
    }
    
    /**
     * Holds the settings parsed from an uploaded StartRepairer.xml; when the document is silent
     * the defaults below apply: check only, wait on open transactions, timeout 60000.
     */
    static class XStartRepairerCommand {

        private static final String START_REPAIRER = "StartRepairer.xml";
        private static final String URL = "url";
        private static final String PARAMETER = "parameter";
        private static final String NAME = "name";
        private static final String CHECK_ONLY = "checkOnly";
        private static final String ON_OPEN_TA = "onOpenTA";
        private static final String WAIT_TIMEOUT = "waitTimeout";
        private static final String REP_FALSE = "false";
        private static final String WAIT = "wait";
        private static final String ERROR = "error";
        private static final String ROLLBACK = "rollback";
        /**
         * False, so start commands are acted on but never kept as files.
         */
        private static final boolean PERSISTENT = false;
        
        private Document doc = null;
        private String url = null;
        private String store = null;
        private boolean checkOnly = true;
        /**
         * 0 for wait, 1 for error, 2 for rollback, as set from the onOpenTA parameter.
         */
        private int onOpenTA = 0;
        private long waitTimeout = 60000l;

        static boolean isPersistent() {
            return PERSISTENT;
        }
        
        XStartRepairerCommand(String store, InputStream is) throws JDOMException, IOException {
            this.store = store;
            SAXBuilder sax = new SAXBuilder();
            // do not resolve external entities of the uploaded document
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = sax.build(is);
            // The root element's name is not checked; only its url attribute and parameter
            // children are read.
            Element elem = doc.getRootElement();

            // Null when the root element has no url attribute.
            url = elem.getAttributeValue(URL);

            // Each parameter child is matched by its name attribute; unknown names are ignored,
            // and a later duplicate overrides an earlier one.
            for (Iterator it = elem.getChildren(PARAMETER).iterator(); it.hasNext();) {
                Element actElem = (Element) it.next();
                if (CHECK_ONLY.equals(actElem.getAttributeValue(NAME))) {
                    // Any text but "false", ignoring case, keeps check-only on, so "FALSE" gives
                    // false while "no" or an empty text gives true.
                    this.checkOnly = !REP_FALSE.equalsIgnoreCase(actElem.getText());
                }
                else if (ON_OPEN_TA.equals(actElem.getAttributeValue(NAME))) {
                    // Text matching none of wait, error or rollback leaves the earlier value in
                    // place.
                    if (WAIT.equalsIgnoreCase(actElem.getText())) {
                        this.onOpenTA = 0; 
                    }
                    else if (ERROR.equalsIgnoreCase(actElem.getText())) {
                        this.onOpenTA = 1;
                    }
                    else if (ROLLBACK.equalsIgnoreCase(actElem.getText())) {
                        this.onOpenTA = 2;
                    }                    
                }
                else if (WAIT_TIMEOUT.equals(actElem.getAttributeValue(NAME))) {
                    try {
                        // The raw element text is parsed, so "30000" gives 30000, while text with
                        // surrounding spaces or letters throws and leaves the previous value.
                        this.waitTimeout = new Long(actElem.getText()).longValue();
                    }
                    catch (NumberFormatException ex) { /* keep default */ }
                }
            }
        }
    }

    /**
     * Splits a relative URI on "/" into segments; StringTokenizer drops empty segments, so
     * "/store1//a.xml" gives ["store1", "a.xml"].
     */
    static class UriHandler {

        static final String PH_START = "${";
        static final String PH_END = "}";
        String[] tokens = null;
        boolean resolved = false;
        
        /**
         * The tokens are fixed here; only resolve later rewrites them in place.
         */
        UriHandler(String uri) {
            StringTokenizer st = new StringTokenizer(uri, "/");
            int len = st.countTokens();
            tokens = new String[len];
            for (int i = 0; i < len; i++) {
                tokens[i] = st.nextToken();
            }
        }

        
        boolean isRoot() {
            return (tokens.length == 0);
        }
        
        /**
         * True when the last segment ends in .xml, ignoring case.
         */
        boolean isXmlFile() {
            return (tokens.length > 0 && XUtil.endsWithIgnoreCase(tokens[(tokens.length - 1)], ".xml"));
        }
        
        /**
         * True only for a single segment not ending in .xml, e.g. "store1".
         */
        boolean isFolder() {
            return (tokens.length == 1 && !XUtil.endsWithIgnoreCase(tokens[0], ".xml"));
        }

        /**
         * Resolves placeholders first, then joins the segments with the platform separator, so
         * ["a", "b.xml"] gives "a/b.xml" on Unix.
         */
        String getPath() {
            StringBuffer buff = new StringBuffer();
            resolve();
            for (int i = 0; i < tokens.length; i++) {
                if (i > 0) {
                    buff.append(File.separator);
                }
                buff.append(tokens[i]);
            }
            return buff.toString();
        }
        
        /**
         * The last segment with its extension removed by XUtil.stripExtension.
         */
        String getPlainFileName() {
            return XUtil.stripExtension(tokens[(tokens.length - 1)]);
        }
        
        /**
         * Needs at least one segment; for the root URI the array is empty and the index is out of
         * range.
         */
        String getFileName() {
            return tokens[(tokens.length - 1)];
        }
        
        /**
         * "store1" and "store1/x.xml" give "store1"; "store1/sub/x.xml" or "store1/x.txt" give
         * null.
         */
        String getStoreName() {
            String storeName = null;;
            
            if (isFolder() || (isXmlFile() && tokens.length == 2)) {
                storeName = tokens[0];
            }

            return storeName;
        }
        
        // replaces ${property} tokens by the value of the system property
        private void resolve() {
            // Runs once per handler; tokens are replaced in place, so later getFileName calls also
            // see resolved values, and an unset property leaves a null token.
            if (!resolved) {
                for (int i = 0; i < tokens.length; i++) {
                    if (tokens[i].startsWith(PH_START) && tokens[i].endsWith(PH_END)) {
                        // For "${user.home}" the key is "user.home": the first two characters and
                        // the last one are cut off.
                        String key = tokens[i].substring(PH_START.length(), (tokens[i].length() - PH_END.length()));
                        tokens[i] = System.getProperty(key);
                    }
                }
                resolved = true;
            }
        }
    }

}
