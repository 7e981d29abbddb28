/*
 * Provides one process-wide registry of named connection pools, loaded from the
 * ManagedConnectionPools.xml resource on the system class path when getInstance is first called.
 * initialize locates the resource, and createPools parses it, builds one TConnectionPoolImpl per
 * ConnectionPool element and stores each under its name. getConnection forwards to the named pool,
 * and release closes the idle connections of every pool. getInstance and release also switch the
 * invalidatable-accessor preference on and off.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *	Manages connection pools to TAMINO. 
 * Automatically reads the pool configurations from an xml-configuration and
 * provide available connections from the pool upon request. In certain cases
 * a new connection will be created on demand.
 */
public class TConnectionPoolManager {

    private static final String MANAGED_POOLS_RESOURCE = "ManagedConnectionPools.xml";

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still build
     * only one instance.
     */
    private static TConnectionPoolManager singleton = null;

    /**
     * Maps pool names to pools; when two elements share a name, createPools keeps the later one.
     */
    private HashMap pools = null;

    private TConnectionPoolManager() {
        initialize();
    }
/**
 * returns the single pool manager instance, creating it on first use,
 * and enables the use of invalidatable accessors
 * @return the one and only pool manager
 */
    static public synchronized TConnectionPoolManager getInstance() {
        if (singleton == null) {
            singleton = new TConnectionPoolManager();
        }
        // Runs on every call, not only the first, so calling getInstance after release turns the
        // preference back on.
        TPreference.getInstance().setUseInvalidatableAccessorsIsEnabled(true);
        return singleton;
    }

    /**
     * Gets the next available connection. 
     * @param poolName the name of the pool to take the connection from
     * @return an available connection. In case all available connections are 
     * checked out a new connection is instantiated or exeception is thrown
     * if the limit for connecions is reached
     * @throws TConnectionNotAvailableException
     */
    public TConnection getConnection(String poolName)
            throws TConnectionNotAvailableException {
        TConnection conn = null;
        TConnectionPool conPool = (TConnectionPool) pools.get(poolName);
        if (conPool != null) {
            conn = conPool.getConnection();
        } else {
            // An unknown pool name is reported through a failing precondition rather than by
            // handing out a connection.
            TContractVerifier
                    .precondition(
                            false,
                            "No pool has been found, thus no connection is available!");
        }
        return conn;
    }
/**
 * tears down all pools, thus closing all pooled connections to the server
 */
    public synchronized void release() {
        Iterator iter = pools.values().iterator();
        TConnectionPool conPool;
        while (iter.hasNext()) {
            conPool = (TConnectionPool) iter.next();
            conPool.release();
        }
        // Pools stay registered after release, so getConnection still finds them and opens new
        // connections on demand.
        TPreference.getInstance().setUseInvalidatableAccessorsIsEnabled(false);
    }

    public Iterator getPoolNames() {
        // The iterator runs over a fresh list, so removing through it never touches the pools map.
        ArrayList poolNames = new ArrayList();

        Iterator iter = pools.values().iterator();
        TConnectionPool conPool;
        while (iter.hasNext()) {
            conPool = (TConnectionPool) iter.next();
            poolNames.add(conPool.getName());
        }

        return poolNames.iterator();
    }

    public boolean hasPool(String poolName) {
        return pools.containsKey(poolName);
    }

    /**
     * utility method to get an string representation of all the pools during runtime.
     * here using the included toString operation on the pool itself
     */
    public String toString() {
        Iterator iter = pools.values().iterator();
        StringBuffer buf = new StringBuffer();
        while (iter.hasNext()) {
            buf
                    .append(((TConnectionPool) iter.next()).toString())
                    .append(System.getProperty("line.separator"));
        };
        return buf.toString();
    }
    
    /**
     * gets resource specified in the constant <code>MANAGED_POOLS_RESOURCE</code>
     * from the system class path and creates the pools described therein
     */
    private void initialize() {
        pools = new HashMap();
        // Load pools descriptions file
        InputStream is = null;
        this.getClass().getClassLoader();
        is = ClassLoader.getSystemResourceAsStream(MANAGED_POOLS_RESOURCE);
        TContractVerifier
                .precondition(
                        is != null,
                        "ManagedConnectionPools.xml could not be located within the classpath! TConnectionPoolManager not usable!");
        try {
            createPools(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
                // nothing more to do with the configuration stream
            }
        }
    }
    /**
     * parses the pool configuration and creates one pool
     * for each ConnectionPool element
     * @param instream the xml configuration
     */
    private void createPools(InputStream instream) {
        Document doc = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // do not resolve external entities of the configuration
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any setup or parse failure leaves the manager with no pools instead of making
            // getInstance fail.
            doc = builder.parse(instream);
        } catch (Exception nopoolless) {
            // no pools, thus no action to connect to anything
            return;
        };

        //  get a list of all the connection pool elements
        NodeList nodes = doc.getElementsByTagName("ConnectionPool");
        Element xmlPool;
        TConnectionPool cp;
        for (int i = 0; i < nodes.getLength(); i++) {
            xmlPool = (Element) nodes.item(i);
            // An element that breaks a pool precondition throws here, which aborts createPools and
            // with it the construction of the manager.
            cp = new TConnectionPoolImpl(xmlPool);
            pools.put(cp.getName(), cp);
        }
    }

}
