/*
 * Gathers constants shared by the server modules in one interface, so a class that implements it,
 * as TaminoParameters does, can use them without qualification. They cover configuration parameter
 * names and their defaults, property keys, web application resource and file names, administration
 * resource URIs, logging level and target names, and schema version tags. Several values coincide,
 * such as URL_SEP and URI_DELIM, which are both "/", so changing one does not change the other.
 * The three ON_OPEN_TA values 0, 1 and 2 are alternatives for one setting: wait, fail or roll back
 * when a lock cannot be acquired. ON_OPEN_TA_WAIT_TIMEOUT bounds the wait at 60000 milliseconds,
 * one minute.
 */
package com.zallador.xtools.xdav.common;

/**
 * This interface hold some global used constants for the different webdav
 * modules.
 */

public interface XGlobals {

    /**
     * URL separator
     */
    public final static String URL_SEP = "/";

    /**
     * separator between the parts of the stringrepresentation of a uri
     */
    public final static String URI_DELIM = "/";

    /**
     * suffix of XML files
     */
    public final static String XML_SUFF = ".xml";

    /**
     * parameter name for the Tamino base
     */
    public final static String TAMINO_BASE = "taminoBase";

    /**
     * parameter name for the Tamino database
     */
    public final static String TAMINO_DATABASE = "database";

    /**
     * parameter name for the Tamino collection
     */
    public final static String TAMINO_COLLECTION = "collection";

    /**
     * parameter name for connection retries
     */
    public final static String TRY_CONNECT = "tryConnect";

    /**
     * parameter name for the delay between connection retries
     */
    public final static String TRY_CONNECT_DELAY = "tryConnectDelay";

    /**
     * Tamino user id
     */
    public final static String TAMINO_USER_ID = "inodavuser";

    /**
     * Tamino user password, from the system property taminowebdavserver.password; empty when that
     * is not set
     */
    public final static String TAMINO_USER_PWD = System.getProperty("taminowebdavserver.password", "");

    /**
     * This constants stores the weird name for the metadata collection
     */
    public final static String META_COLLECTION = "xdav:metadata";

    /**
     * pseudo schema for non-XML 
     */
    public static final String NONXML_CONTENT = "xdav_nonXML";

    /**
     * key for the content length
     */
    public final static String CONTENT_LENGTH = "content-length";
    
    /**
     * This constants stores the name for a given Parameter for this token
     */
    public final static String APPLICATION_NAME = "taminowebdavserver";
    
    /**
     * The context name for the webdav application
     */
    public final static String WEBAPPS = "webapps";
    /**
     * The name of the /WEB-INF directory within a context
     */
    public final static String WEB_INF = "WEB-INF";
    /**
     * The name of the webapp's deployment descriptor
     */
    public final static String WEB_XML = "web.xml";
    /**
     * The name of the domain descriptor
     */
    public final static String DOMAIN_XML = "Domain.xml";
    /**
     * The default namespace for the taminowebdavserver
     */
    public final static String DEFAULT_NSPACE = "taminowebdavserver";

    /**
     * initial parameter value to denote the maximum content entry size of the content cache
     */
    public final static String CC_MAX_ESIZE = "contentCacheMaxEntrySize";

    /**
     * default value to be initial parameter value CC_MAX_ESIZE
     */
    public final static long CC_MAX_ESIZE_DEFAULT = 4096l;

    /**
     * key for nodeProperty "modCount"
     */
    public final static String MOD_COUNT="modCount";
    
    /**
     * live property for last modified (cache)
     */
    public final static String LAST_MODIFIED_DATE="getlastmodified";
    
    /**
     * initialization parameter denoting whether the occRevisionControl 
     * should wait for a transparent action when a lock cannot be acquired
     */
    public final static int ON_OPEN_TA_WAIT=0;
    
    /**
     * initialization parameter denoting whether the occRevisionControl 
     * should return an error when a lock cannot be acquired
     */
    public final static int ON_OPEN_TA_ERROR=1;
    
    /**
     * initialization parameter denoting whether occRevisionControl 
     * should rollback transparent actions when a lock cannot be acquired
     */
    public final static int ON_OPEN_TA_ROLLBACK=2;

    /**
     * initialization parameter denoting whether the occRevisionControl 
     * should wait for a transparent action when a lock cannot be acquired
     * for max ON_OPEN_TA_WAIT_TIMEOUT milliseconds
     */
    public final static long ON_OPEN_TA_WAIT_TIMEOUT=60000;
    
    
    /**
     * initialization parameter denoting whether the occRevisionControl 
     * should clear a potential repair mode token on start-up
     */
    public final static boolean CLEAR_REPAIR_MODE_TOKEN_ON_INIT=true;
    
    
    /* admin resources */
    public static final String ROOT_URI =                       "/";
    /**
     * The admin URIs are built by concatenation from ROOT_URI, so this one is "/administration",
     * and changing ROOT_URI moves all of them.
     */
    public static final String ADMINISTRATION_URI =             ROOT_URI + "administration";
    /**
     * This path and the four below it add their own leading slash to ADMINISTRATION_URI, giving
     * for example "/administration/statistics" and "/administration/security".
     */
    public static final String STATISTICS_URI =                 ADMINISTRATION_URI + "/statistics";
    public static final String CONFIGURATION_URI =              ADMINISTRATION_URI + "/configuration";
    public static final String ETC_URI =                        ADMINISTRATION_URI + "/etc";
    public static final String REPAIRER_URI =                   ADMINISTRATION_URI + "/repairer";
    public static final String SECURITY_URI =                   ADMINISTRATION_URI + "/security";
    /**
     * Built from ROOT_URI rather than ADMINISTRATION_URI, so it sits at "/tempaction" beside the
     * administration tree.
     */
    public static final String TEMPACTION_URI =                 ROOT_URI + "tempaction";
    
    /**
     * Log level names held as plain upper-case strings, from DEBUG through FATAL.
     */
    public final static String DEBUG = "DEBUG";
    public final static String INFO  = "INFO";
    public final static String WARN  = "WARN";
    public final static String ERROR = "ERROR";
    public final static String FATAL = "FATAL";
    /**
     * Names for the log output targets: console, log file and trace file.
     */
    public final static String CONSOLE = "CONSOLE";
    public final static String LOGFILE = "LOGFILE";
    public final static String TRACEFILE = "TRACEFILE";

    /**
     * Constant to identify Tamino Schema Definition version 2.x
     */
    public static final String TSD2_SCHEMA_VERSION = "TSD2";
    
    /**
     * Constant to identify Tamino Schema Definition version 3.x
     */    
    public static final String TSD3_SCHEMA_VERSION = "TSD3";
    
}
