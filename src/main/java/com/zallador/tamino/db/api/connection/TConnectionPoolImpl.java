/*
 * Keeps a bounded pool of connections to one database URI, configured either from constructor
 * arguments or from a ConnectionPool XML element; both paths pass verifyPreconditions before
 * initializePool opens initConnections connections. getConnection takes the first free connection,
 * or opens a new one while checkedOut is below maxConnections, and otherwise waits on the pool
 * monitor for up to timeOut seconds. It then checks the connection still answers a server version
 * query and wraps it in a TConnectionWrapper. Closing that wrapper calls retainConnection, which
 * appends the raw connection to the free list, decrements checkedOut and wakes waiting threads.
 * freeConnections and checkedOut are shared state guarded by the instance monitor.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.accessor.TAccessorException;
import com.zallador.tamino.db.api.accessor.TSystemAccessor;
import com.zallador.tamino.db.api.common.TContractVerifier;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Used by <code>TConnectionPoolManager</code> to provide pooling strategy 
 * encapsulated within one class
 */
public class TConnectionPoolImpl implements TConnectionPool {

/*** 
 * Creates a new connection pool object
 * 
 * Arguments are checked for plausibility:
 * maxConnections and initConnections have to be positive and maxConnections
 * has to be greater than initConnections
 * if timeOut is not positive it is set to a default value (5 seconds)
 * 
 * @param name the identifier name for the pool
 * @param sourceURI the connection URI to establish the connection
 * @param user the user id, or null to connect without credentials
 * @param password the password of the user
 * @param maxconnections the maximum number of connections this pool may maintain
 * @param initConnections the initial numbers of connection in the pool
 * @param timeOut the number of seconds to wait at most for checkout a connection if none is available
 */
   public TConnectionPoolImpl(String name, 
                              String sourceURI, 
                              String user, 
                              String password,
                              int maxconnections, 
                              int initConnections,
	                      int timeOut) {
	// Runs before any field is set, so rejected arguments never leave a half-built pool; for
	// example maxconnections 5 with initConnections 5 fails, because the initial count must be
	// strictly smaller.
	verifyPreconditions(name, sourceURI, maxconnections,initConnections, timeOut);

	this.name = name;
	this.sourceURI = sourceURI;
	this.user = user;
	this.password = password;
	this.initConnections = initConnections;
	this.maxConnections = maxconnections;
	// A zero or negative timeout becomes 5 seconds; for example -1 gives 5 and 30 stays 30.
	this.timeOut = timeOut > 0 ? timeOut : 5;
	// Must come last, because newConnection reads sourceURI, user and password, which are set
	// above.
	initializePool();
    }
/**
 * Instantiates a new pool object from its XML configuration element,
 * called by the pool manager.
 * @param xmlElement the ConnectionPool element
 */
    public TConnectionPoolImpl(Element xmlElement) {
	int iMaxConnections = 0;
	int iInitConnections = 0;
	int iTimeOut = 0;
	 // xml nodes       
	Node xmlNode;

	// A missing name attribute yields an empty string, which the name-length check in
	// verifyPreconditions rejects.
	name = xmlElement.getAttribute("name");

	String sErrorMessage = " when initializing connection pool " + name;

	// get sourceURI
	xmlNode = xmlElement.getElementsByTagName("DatabaseURI").item(0);
	TContractVerifier.precondition(xmlNode != null, "No DatabaseURI tag given" + sErrorMessage);
	// Only the first DatabaseURI element anywhere below xmlElement is read, and its text is taken
	// from the element's first child node.
	sourceURI = xmlNode.getFirstChild().getNodeValue();

	//get user id
	xmlNode = xmlElement.getElementsByTagName("UserId").item(0);
	TContractVerifier.precondition(xmlNode != null, "No UserId tag given" + sErrorMessage);
	// A UserId element is required on this path, whereas the other constructor accepts a null user
	// to connect without credentials.
	user = xmlNode.getFirstChild().getNodeValue();

	// gets password
	xmlNode = xmlElement.getElementsByTagName("Password").item(0);
	TContractVerifier.precondition((xmlNode != null) && xmlNode.getNodeName().equals("Password"), "No Password tag given" + sErrorMessage);
	password = xmlNode.getFirstChild().getNodeValue();

	//gets initial connecions
	xmlNode = xmlElement.getElementsByTagName("InitConnections").item(0);
	TContractVerifier.precondition(xmlNode != null, "No InitConnections tag given" + sErrorMessage);
	// A missing or non-numeric value is swallowed and leaves the count at 0, which
	// verifyPreconditions then rejects; for example "abc" gives 0 and fails initConnections > 0.
	try {
	    iInitConnections = Integer.parseInt(xmlNode.getFirstChild().getNodeValue());
	} catch (Exception e) {
	};

	// get max connections
	xmlNode = xmlElement.getElementsByTagName("MaxConnections").item(0);
	TContractVerifier.precondition(xmlNode != null, "No MaxConnections tag given" + sErrorMessage);
	try {
	    iMaxConnections = Integer.parseInt(xmlNode.getFirstChild().getNodeValue());
	} catch (Exception e) {
	};

	// get timeout for getting a connection
	xmlNode = xmlElement.getElementsByTagName("TimeOut").item(0);
	TContractVerifier.precondition(xmlNode != null, "No TimeOut tag given" + sErrorMessage);
	// An unparsable timeout stays 0 here, and the 5-second default is applied below.
	try {
	    iTimeOut = Integer.parseInt(xmlNode.getFirstChild().getNodeValue());
	} catch (Exception e) {
	};

	//check required fields
	verifyPreconditions(name, sourceURI, iMaxConnections, iInitConnections, iTimeOut);

	this.initConnections = iInitConnections;
	this.maxConnections = iMaxConnections;
	this.timeOut = iTimeOut > 0 ? iTimeOut : 5;

	// Build the pool
	initializePool();
    }
/**
 * gets pooled connection.
 * this method calls the managing algorithm to get the pooled connection
 * @return the connection wrapper for a pooled connection
 */
    public TConnection getConnection() throws TConnectionNotAvailableException {
	// Seconds are converted to milliseconds, so timeOut 5 waits up to 5000 ms. The raw connection
	// is wrapped so that closing it returns it to this pool instead of ending the server session.
	TConnection conn = getConnection(timeOut * 1000);
	conn = new TConnectionWrapper(conn,this);
	return conn;
    }
/**
 * Returns an established connection to the pool
 * This method get called from the pooled connection wrapper "on closing" 
 * event. 
 * @param con a formerly returned connection from <code>getConnection(timeout)</code> 
 */
    //Puts a connection back in the pool
    public synchronized void retainConnection(TConnection con) {
	// Put the connection at the end of the list
	freeConnections.add(con);
	// checkedOut counts only connections handed out, so it must drop here for getPooledConnection
	// to open another one; notifyAll wakes every thread blocked in the timed wait.
	checkedOut--;
	notifyAll();
    }
    /**
     * performs an orderly shutdown of all connections which are in this pool
     */
    public synchronized void release() {
	// Make sure there are no stray connections
	TConnection con;
	// Only idle connections are closed; connections still checked out stay with their holders and
	// come back later through retainConnection.
	Iterator iter = freeConnections.iterator();
	while (iter.hasNext()) {
	    con = (TConnection) iter.next();
	    try {
		// A failure to close is ignored, so one bad connection does not stop the rest from
		// closing.
		con.close();
	    } catch (TConnectionCloseException e) {
		// do nothing
	    }
	}
	freeConnections.clear();
    }
/**
 * states the pool name in order to support multiple pools.
 */
    public String getName() {
	return name;
    }

/**
 * Returns useful information about this pool  
 */
    public String toString() {
	// The total is derived as free plus checked-out; for example 2 free and 3 out prints Total
	// connections:5, Available:2, Checked-out:3.
	return "Connection Pool:" + name + ", Total connections:" + (freeConnections.size() + checkedOut) + ", Available:" + freeConnections.size() + ", Checked-out:" + checkedOut;
    }
/**
 * creates the minimum connections for the pool
 */
    private void initializePool() {
	freeConnections = new ArrayList();
	// Failed opens are skipped, so the pool can start with fewer than initConnections, or even
	// none; later requests then open connections on demand.
	for (int i = 0; i < this.initConnections; i++) {
	    try {
		TConnection pc = newConnection();
		freeConnections.add(pc);
	    } catch (TConnectionException e) {
		// Can't create connection, skip it
	    }
	}
    }
/**
 * Implementation of the getting a connection algo
 * @param timeoutMillis to wait for a free pool connection
 * @return  the retrieved pool connection 
 */
    private synchronized TConnection getConnection(long timeoutMillis) throws TConnectionNotAvailableException {
	// The deadline is fixed on entry, and each wake-up recomputes the time left, so early or
	// spurious wake-ups do not extend the total wait.
	long startTime = System.currentTimeMillis();
	long nextTimeoutInMillis = timeoutMillis;
	TConnection pc;
	boolean connIsOK = true;
	// Is there an available connection
	while ((pc = getPooledConnection()) == null) {
	    // wait for timeout
	    try {
		// wait releases the monitor, which lets retainConnection run and add a connection; an
		// interrupt is ignored and the loop simply checks again.
		wait(nextTimeoutInMillis);
	    } catch (InterruptedException ignored) {
	    }
	    // For example, with timeoutMillis 5000 and a wake-up after 3200 ms, 1800 ms remain for the
	    // next wait; once 5000 ms or more have passed, the exception below ends the call.
	    nextTimeoutInMillis = timeoutMillis - (System.currentTimeMillis() - startTime);

	    // no connection until timeout is hit
	    if (nextTimeoutInMillis <= 0) {
		throw new TConnectionNotAvailableException("getting a connection timed-out");
	    }
	}
	// Is this connection still "good" and "healthy"
	connIsOK = isConnectionOK(pc);
	// A connection that fails the health check is closed rather than put back or counted, and the
	// search restarts with the time left until the deadline.
	if (!connIsOK) {
	    try {
		if (!pc.isClosed())
		    pc.close();
	    } catch (TConnectionCloseException e) {
		// do nothing
	    }
	    nextTimeoutInMillis = timeoutMillis - (System.currentTimeMillis() - startTime);
	    if (nextTimeoutInMillis <= 0) {
		throw new TConnectionNotAvailableException("getting a connection timed-out");
	    }
	    return getConnection(nextTimeoutInMillis);
	} else
	    // Increment the checked-out count
	    checkedOut++;
	// return the good connection 
	return pc;
    }
/** 
 *  checks that the connection is open and the server still answers
 * @param conn to checked for a viable connection
 * @return true for a OK connection otherwise false
 */
    private boolean isConnectionOK(TConnection conn) {
	// A connection counts as healthy only if it is not closed locally and can run a server version
	// query; any accessor failure counts as unhealthy.
	if (conn.isClosed())
	    return false;
	try {
	    TSystemAccessor sysAccessor = conn.newSystemAccessor();
	    sysAccessor.getServerVersion();
	} catch (TAccessorException ace) {
	    return false;
	};
	return true;

    }
/**
 * Gets connection from the pool
 * if there is one available or creates one if running below limit
 * @return available connection or null if hitting the maximums 
 */
    private TConnection getPooledConnection() throws TConnectionNotAvailableException {
	TConnection pc = null;
	// Index 0 is taken here, while retainConnection appends at the end, so idle connections are
	// reused in first-in, first-out order.
	if (freeConnections.size() > 0) {
	    // Pick the first TConnection in the list
	    // to get round-robin usage
	    pc = (TConnection) freeConnections.get(0);
	    freeConnections.remove(0);
	} else {
	    // No free connection, create a new one
	    if ((maxConnections == 0) || (checkedOut < maxConnections)) {
		// If the server is unavailable, the exception propagates straight out of getConnection
		// without any waiting.
		pc = newConnection();
	    }
	};

	return pc;
    }
/** 
 *  creates a new pool connection
 *  @return the create pooled connection
 */
    private TConnection newConnection() throws TConnectionNotAvailableException {
	TConnection con = null;
	TConnectionFactory conFac = TConnectionFactory.getInstance();

	try {
	    // A null user selects the URI-only factory call; any other user value, even an empty one,
	    // is sent together with the password.
	    if (this.user == null) {
		con = conFac.newConnection(this.sourceURI);
	    } else {
		con = conFac.newConnection(this.sourceURI, this.user, this.password);
	    }

	} catch (TServerNotAvailableException ex) {
	    throw (new TConnectionNotAvailableException(ex));
	}

	return con;
    }
/**
 * validates the pool creation input parameter on plausibility
 * @param name the pool name
 * @param sourceURI the URI to tamino
 * @param maxConnections the upper limit for pool length
 * @param initConnections the number of connections created at startup
 * @param timeOut the number of seconds to wait for a connection checkout
 */
    private void verifyPreconditions(String name, String sourceURI, int maxConnections, int initConnections, int timeOut) {
	// Each check throws through TContractVerifier when it fails, so the first rule broken is the
	// one reported; timeOut is passed in but not checked here.
	TContractVerifier.precondition(name != null && name.length() > 0, "No pool name given!");
	String sErrorMessage = " when initializing connection pool " + name;
	TContractVerifier.precondition(sourceURI != null && sourceURI.length() > 0, "No databaseURI given" + sErrorMessage);
	TContractVerifier.precondition(maxConnections > 0, "No appropiate value given for maxConnections!");
	TContractVerifier.precondition(initConnections > 0, "No appropiate value given for initConnections!");
	// The comparison is strict: init 3 with max 3 is rejected, while init 2 with max 3 passes.
	TContractVerifier.precondition(initConnections < maxConnections, "Maximum number of connections has to be greater then initialized number of connections.");
    }

    private String name = "";
    private String sourceURI = "";
    private String user = "";
    private String password = "";
    private int initConnections = 0;
    private int maxConnections = 0;
    private int timeOut = 0;
    /**
     * Connections currently handed out and not yet retained; compared with maxConnections, it
     * limits when getPooledConnection may open a new connection.
     */
    private int checkedOut = 0;
    /**
     * First-in, first-out list of idle raw connections; initializePool creates it, and after
     * construction it is accessed under the instance monitor.
     */
    private ArrayList freeConnections = null;

}
