/*
 * Runs consistency tests over the WebDAV stores listed in the domain configuration and, unless
 * asked only to check, lets each test repair what it finds. The public wrappers all lead into the
 * six-argument check. That method walks every namespace and store and opens a database session for
 * each matching store. It then places a repair token on the server with an HTTP PUT, opens the
 * shared log file, and runs the test objects chosen by getListOfTests in list order. The
 * constructor must parse the server URL first, because lockStore and unLockStore reuse its host
 * and port. Whatever happens, check ends by deleting the tokens with unLockStore.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.XDbHandler;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;
import com.zallador.xtools.xdav.util.configuration.XDomainFileHandler;
import com.zallador.xtools.xdav.util.monitoring.AbstractMonitorable;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.State;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PutMethod;

/**
 * This class handle the different test cases.
 * A test is organized of two steps, check the availability and repair the non-consistency.
 * The consistency test is only controlled by a flag and a repair is only performed
 * if the flag is set to repair mode.
 * This class is used as high level interface. It may also be used
 * from other components to to perform the consistency check from more than one client if
 * needed.
 */
public class CheckAndRepairHandler extends AbstractMonitorable implements XGlobals {

	private static final String LOGNAME = LoggerUtil.getThisClassName();
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	/**
	 * Each test has its own bit, one per hex digit; zero sets none of them, which getListOfTests
	 * treats as a request to run every test.
	 */
	private static final int PERFORM_ALL_TESTS = 0x00000000;
	private static final int PERFORM_WEBDAV_ENABLED_TEST = 0x00000001;
	private static final int PERFORM_NESTEDDIR_WEBDAV_ENABLED_TEST = 0x00000010;
	private static final int PERFORM_NON_EXISTING_DOC_TEST = 0x00000100;
	private static final int PERFORM_NOT_UNIQUE_URI_TEST = 0x00001000;
	private static final int PERFORM_DIR_CONSISTENCY_TEST = 0x00010000;
	private static final int PERFORM_CONTENT_LENGTH_TEST = 0x00100000;
	private static final String HTTP = "http://";
	private static final String COLON = ":";
	private static final String URL_DEFAULT = "http://localhost:8080/taminowebdavserver";
	public static final String ALL_STORES = "CheckAndRepairAllStores";

	/**
	 * Static, so it is shared by all instances; check resets it at its start and each store's
	 * summary logs the time elapsed since then, so the figure for a second store also includes the
	 * time of the first.
	 */
	private static long repairTime = 0;	// only for statistic: Save the starting time
	                                    // of the test and by logging use it to calculate
										// the needed duration.

	private int numberOfTests = 0;
	boolean checkOnly = false;
	private	String url;
	private	String hostName;
	/**
	 * Filled by the constructor and used for every token request; 80 when the URL names no port.
	 */
	private	int port;

	/**
	 * The constructor may be used and a start parameter
	 * for the base url of the WebDAV server may be given.
	 */
	public CheckAndRepairHandler(String url) {
		if (logger.isLoggable(Level.FINE)) {
			Object objects[] = {url};
			logger.entering(LOGNAME, "<init>", objects);
		}

		this.url = url;

		// create the URL and get the host name and the port
		// needed to create the token
		try {
			URL urlCalc = new URL(this.url);

			hostName = urlCalc.getHost();

			port = urlCalc.getPort();
			// getPort returns -1 when the URL has no explicit port, so the HTTP default port 80 is
			// used instead.
			if (port == -1) {
				port = 80;
			}
		} catch (java.net.MalformedURLException e) {
			// A malformed URL is fatal: an Error is thrown rather than a checked exception, so no
			// handler exists without a usable host and port.
			throw new Error("Malformed URL: " + this.url);
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info(LOGNAME, "<init>", "url  = " + this.url);
			logger.info(LOGNAME, "<init>", "port = " + port);
			logger.info(LOGNAME, "<init>", "host = " + hostName);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(LOGNAME, "<init>");
		}
	}

	/**  webDavEnabler
	 * Calls the check method and tests if the webdav enabling is correct.
	 */
	public boolean webDavEnabler (String storeToCheck, boolean checkOnly) {
		// Lock mode 0 is passed on, and getListOfTests adds a directory consistency test after the
		// WebDAV-enabled test.
		return check (PERFORM_WEBDAV_ENABLED_TEST, storeToCheck, 0, checkOnly, (Map) null);
	}

	/**  nestedDirWebDavEnabler
	 * Calls the check method and tests if the webdav enabling is correct.
	 */
	public boolean nestedDirWebDavEnabler (String storeToCheck, int maximumCollectionsInCollection, int maximumDocumentsInLeafCollection) {
		// getListOfTests reads these two exact keys back and unboxes them, so the key strings must
		// match there.
		Map additionalParameter = new HashMap();
		additionalParameter.put(new String("maximumCollectionsInCollection"), new Integer(maximumCollectionsInCollection));
		additionalParameter.put(new String("maximumDocumentsInLeafCollection"), new Integer(maximumDocumentsInLeafCollection));

		// This path always repairs, because checkOnly is fixed to false.
		return check (PERFORM_NESTEDDIR_WEBDAV_ENABLED_TEST, storeToCheck, 0, false, additionalParameter);
	}

	/**  nonExistingDocTester
	 * Calls the check method and tests if all non-existing
	 * documents and collections are really no more there.
	 */
	public boolean nonExistingDocTester(String storeToCheck, boolean checkOnly) {
		// getListOfTests pairs this test with a directory consistency test that runs after it.
		return check(PERFORM_NON_EXISTING_DOC_TEST, storeToCheck, 0, checkOnly, (Map) null);
	}

	/**  notUniqueUriTester
	 * Calls the check method and tests if all URIs are unique.
	 */
	public boolean notUniqueUriTester(String storeToCheck, boolean checkOnly) {
		// Also followed by a directory consistency test in the list getListOfTests builds.
		return check(PERFORM_NOT_UNIQUE_URI_TEST, storeToCheck, 0, checkOnly, (Map) null);
	}

	/**  dirConsistencyTester
	 * Calls the check method and tests if all document's and directory's URIs match to
	 * there storage directory and if all directories disposed the correct URIs.
	 */
	public boolean dirConsistencyTester(String storeToCheck, boolean checkOnly) {
		return check(PERFORM_DIR_CONSISTENCY_TEST, storeToCheck, 0, checkOnly, (Map) null);
	}

	/**  contentLengthTester
	 * Calls the check method and tests all content length.
	 */
	public boolean contentLengthTester(String storeToCheck, boolean checkOnly) {
		return check(PERFORM_CONTENT_LENGTH_TEST, storeToCheck, 0, checkOnly, (Map) null);
	}

	/**  check
	 * Calls the check method with default values.
	 */
	public boolean check(int typeOfTest, boolean checkOnly) {
		return check(typeOfTest, ALL_STORES, 0, checkOnly, (Map) null);
	}

	/**  check
	 * Calls the check method and performs all tests with the given mode.
	 */
	public boolean check(String storeToCheck, int lockMode, boolean checkOnly) {
		// Type 0 sets no test bit, so every test runs.
		return check(PERFORM_ALL_TESTS, storeToCheck, lockMode, checkOnly, (Map) null);
	}

	/**  check
	 * Calls the check method and performs all tests with the given mode.
	 */
	public boolean check(String storeToCheck, int lockMode, boolean checkOnly, long checkTime) {
		return check(PERFORM_ALL_TESTS, storeToCheck, lockMode, checkOnly, (Map) null, checkTime);
	}

	/**  check
	 * Calls the check method and performs all tests.
	 */
	public boolean check(int typeOfTest, String storeToCheck, int lockMode, boolean checkOnly, Map additionalParameter) {
		// 60000 is the default check time that ends up inside the repair token.
		return check(typeOfTest, storeToCheck, lockMode, checkOnly, additionalParameter, 60000);
	}

	/** check
	 * By given type of test checks and if the checkOnly flag is not set
	 * repairs all inconsistencies of the given store. If the store equals
	 * the literal ALL_STORES all stores of the file domain.xml will
	 * be processed.
	 * Perform the given test and returns true if there are no inconsistencies.
	 * The given argument additionalParameter holds further settings
	 * needed by some tests.
	 */
	public boolean check(int typeOfTest, String storeToCheck, int lockMode, boolean checkOnly, Map additionalParameter, long checkTime) {
		if (logger.isLoggable(Level.FINE)) {
			Object objects[] = {storeToCheck, new Integer(lockMode), new Boolean(checkOnly), new Long(checkTime)};
			logger.entering(LOGNAME, "check", objects);
		}
		// Kept on the instance; the same value is also passed to every test run below.
		this.checkOnly = checkOnly;

		String initialString = "url = " + url + ", " + "checkOnly = " + checkOnly;
		System.out.println("Repairer starts with " + initialString);

		// Starts true and is ANDed with every test result of every matching store, so the method
		// returns true only if all tests of all processed stores passed.
		boolean            isAccessGranted = true;
		// Counts matched stores; zero after the loops means storeToCheck named no configured
		// store.
		int                existingElements = 0;
		XUtilDbSession	 dbSession = null;
		AbstractWebDAVtest tester = null;
		List               lockedStores = new ArrayList();

		repairTime = System.currentTimeMillis();
		try {
			// attach to file domain.xml
			XDomainFileHandler domain = new XDomainFileHandler();
			Iterator namespaceIterator = domain.getNamespaceNames().iterator();

			// perform the test or repair for all namespaces
			while (namespaceIterator.hasNext()) {
				String currentNamespace = (String) namespaceIterator.next();

				List storeList = domain.getStoreNames(currentNamespace);
				Iterator storeListIterator = storeList.iterator();

				// All stores configured in this namespace
				while (storeListIterator.hasNext()) {
					String currentStore = (String) storeListIterator.next();
					// storeToCheck must not be null. ALL_STORES matches every store in every
					// namespace; any other name matches that store in each namespace where it
					// appears.
					if (currentStore.equals(storeToCheck) || storeToCheck.equals(ALL_STORES)) {
						if (checkOnly)
							System.out.println("Check store " + currentStore);
						else 
							System.out.println("Check and repair store " + currentStore);

						existingElements++;

						// create a central data base access
						String taminoBase  = domain.getParameter(currentNamespace, currentStore, "taminoBase");
						String database    = domain.getParameter(currentNamespace, currentStore, "database");
						String collection  = domain.getParameter(currentNamespace, currentStore, "collection");
						try {	
							// A new session is created for each store; if creating it fails, the
							// trace is printed and the store is skipped.
							XDbHandler dbHandler = new XDbHandler(taminoBase, database, collection);
							dbHandler.initialize();
							dbSession = dbHandler.createUtilDbSession();
							// for starting the utils the repair mode must be set
							dbSession.setRepairMode(true);
						} catch (Exception e1) {
							e1.printStackTrace();
							isAccessGranted = false;
							continue;
						}

						if (logger.isLoggable(Level.INFO)) {
							logger.info(LOGNAME, "check", "Check store " + currentStore);
						}

						// First of all try to lock the store
						// maybe there is another admin-client on an other computer
						// maybe there is a running transaction
						boolean isLockGranted = lockStore(currentStore, lockMode, checkTime);

						// Must be opened before we know if and how many tests are fulfilled.
						if (isLockGranted) {
							// Opened only when the token was placed, yet the tests below run in
							// either case and write through the same logWriter.
							lockedStores.add(currentStore);
							AbstractWebDAVtest.logWriter.openLogFile(currentStore, hostName, port);
						}

						// get the list of all test, to answer the number of available tests
						List checks = getListOfTests(typeOfTest, url, dbSession, collection, currentStore, additionalParameter);
						numberOfTests = checks.size();

						boolean isStoreConsistent = true;
						Iterator check = checks.iterator();
						while (check.hasNext()) {
							tester = (AbstractWebDAVtest) check.next();
							// by calling the checkAndRepair method the logFile is written
							isStoreConsistent &= tester.checkAndRepair(checkOnly);
						}
						isAccessGranted &= isStoreConsistent;

						if (existingElements == 0) {
							AbstractWebDAVtest.logWriter.println(6, "No store configured in Domain.xml .");
						} else if (isLockGranted) {
							// End of check or repair of this store is reached
							if (checkOnly) {
								if (isStoreConsistent) {
									AbstractWebDAVtest.logWriter.println(5, "Repository is consistent!");
								} else {
									AbstractWebDAVtest.logWriter.println(5, "One or more checks fails!");
								}
							} else {
								if (isStoreConsistent) {
									AbstractWebDAVtest.logWriter.println(5, "Repository is consistent!");
								} else {
									AbstractWebDAVtest.logWriter.println(5, "Unable to repair the Repository!");
								}
							}
							// numberOfTests holds only the size of this store's list.
							AbstractWebDAVtest.logWriter.println(8, "Number of tests performed: " + numberOfTests);
							AbstractWebDAVtest.logWriter.println(8, "Total time needed: " + (System.currentTimeMillis() - repairTime) + " ms");
							// Closed under the same condition it was opened, keeping open and
							// close paired for each store.
							AbstractWebDAVtest.logWriter.closeLogFile();
						}
					}
				}
			} // end of - while (namespaceIterator .

			// Thrown only to be caught just below, where the message is printed; the method still
			// returns isAccessGranted.
			if (existingElements == 0) {
				if (storeToCheck.equals(ALL_STORES)) {
					throw new XException("No store configured at all!");
				}
				throw new XException("Store \"" + storeToCheck + "\" not configured!");
			}
		} catch (XException e) {
			// Also reached when lockStore throws on a 409 reply.
			e.printStackTrace();
			isAccessGranted = false;
		} finally {
			// In any case must the repair tokens placed here be deleted
			if (storeToCheck.equals(ALL_STORES)) {
				try {
					XDomainFileHandler domain = new XDomainFileHandler();
					Iterator namespaceIterator = domain.getNamespaceNames().iterator();
					while (namespaceIterator.hasNext()) {
						String currentNamespace = (String) namespaceIterator.next();
						List storeList = domain.getStoreNames(currentNamespace);
						Iterator storeListIterator = storeList.iterator();
						while (storeListIterator.hasNext()) {
							String currentStore = (String) storeListIterator.next();
							if (lockedStores.contains(currentStore)) {
								unLockStore(currentStore);
							}
						}
					}
				} catch (XException e1) {
					e1.printStackTrace();
				}
			} else {
				if (lockedStores.contains(storeToCheck)) {
					unLockStore(storeToCheck);
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(LOGNAME, "check", new Boolean(isAccessGranted));
		}
		return isAccessGranted;
	}

	/** lockStore
	 * Puts a repair token of a given type on the XXXX-Store to tell all
	 * clients that a special store handling is needed.
	 * The token only used from the repair utilities, any other client simple handles
	 * it as normal document.
	 * With this token all clients will see that additional test or repair actions
	 * should be performed.
	 */
	public boolean lockStore(String storeToCheck, int lockMode) throws XException {
		// Uses the same default check time of 60000 as check.
		return lockStore(storeToCheck, lockMode, 60000);
	}

	/** lockStore
	 * Puts a repair token of a given type on the XXXX-Store to tell all
	 * clients that a special store handling is needed.
	 * The token only used from the repair utilities, any other client simple handles
	 * it as normal document.
	 * With this token all clients will see that additional test or repair actions
	 * should be performed.
	 */
	public boolean lockStore(String storeToCheck, int lockMode, long checkTime) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			Object objects[] = {storeToCheck, new Integer(lockMode)};
			logger.entering(LOGNAME, "lockStore", objects);
		}

		boolean success = true;

		// lockMode and checkTime are carried inside the token document that becomes the PUT
		// payload.
		XRepairModeToken token = new XRepairModeToken(lockMode, checkTime);

		// The path is fixed under the server's administration tree and ignores the path part of
		// url; unLockStore builds the same path, so both must change together.
		String targetPath = new String("/taminowebdavserver/administration/repairer/" + storeToCheck + "/" + "RepairModeToken.xml");

		if (logger.isLoggable(Level.INFO)) {
			logger.info(LOGNAME, "lockStore", "targetPath = " + targetPath);
		}

		// create a new method
		PutMethod put = new PutMethod(targetPath);
		try {
			// If producing the token document fails, success is cleared, but the request is still
			// sent below.
			put.setQuery(token.outputDocument());
		} catch (java.net.UnknownHostException e) {
			success = false;
			e.printStackTrace();
		} catch (java.io.IOException e) {
			success = false;
			e.printStackTrace();
		}

		// execute method (HTTP PUT with header information)
		HttpClient httpClient = new HttpClient();
		// Each call opens its own client session to the host and port parsed in the constructor,
		// with a fresh State.
		httpClient.startSession(hostName, port);
		httpClient.setState(new State());
		try {
			// A refused connection clears success silently; other HTTP or I/O failures also print
			// a trace.
			httpClient.executeMethod(put);
		} catch (java.net.ConnectException e) {
			// if there is no server listening on the port
			// or of the url parameter is invalid
			success = false;
		} catch (org.apache.commons.httpclient.HttpException e) {
			success = false;
			e.printStackTrace();
		} catch (java.io.IOException e) {
			success = false;
			e.printStackTrace();
		}
		endSession(httpClient);

		// Read even when sending the request failed.
		int statusCode = put.getStatusCode();
		if (logger.isLoggable(Level.INFO)) {
			logger.info(LOGNAME, "lockStore", "PutMethod status code = " + statusCode);
			logger.info(LOGNAME, "lockStore", "PutMethod status text = " + put.getStatusText());
		}

		// 409 Conflict, Maybe another client will already do something with this store
		if (statusCode == 409) {
			throw new XException("Conflict with running transactions! Repairer stopped!");
		}
		if (statusCode < 200 || statusCode >= 300) {
			success = false;
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(LOGNAME, "lockStore", new Boolean(success));
		}
		return success;
	}

	/** unLockStore
	 * Removes the repair token of the given store, so the store
	 * leaves the repair mode.
	 */
	public void unLockStore(String storeToCheck) {
		if (logger.isLoggable(Level.FINE)) {
			Object objects[] = {storeToCheck};
			logger.entering(LOGNAME, "unLockStore", objects);
		}

		// Delete the given token
		String targetPath = new String("/taminowebdavserver/administration/repairer/" + storeToCheck + "/" + "RepairModeToken.xml");

		if (logger.isLoggable(Level.INFO)) {
			logger.info(LOGNAME, "unLockStore", "targetPath = " + targetPath);
		}

		// create a new method
		DeleteMethod delete = new DeleteMethod(targetPath);

		// execute method (HTTP DELETE)
		HttpClient httpClient = new HttpClient();
		httpClient.startSession(hostName, port);
		httpClient.setState(new State());
		try {
			// I/O failures are caught here and only printed or, for a refused connection, ignored,
			// so check can call this from its finally block without a new checked exception.
			httpClient.executeMethod(delete);
			int statusCode = delete.getStatusCode();
			if (logger.isLoggable(Level.INFO)) {
				logger.info(LOGNAME, "unLockStore", "PutMethod status code = " + statusCode);
				logger.info(LOGNAME, "unLockStore", "PutMethod status text = " + delete.getStatusText());
			}
		} catch (java.net.ConnectException e) {
			// if there is no server listening on the port
			// or of the url parameter is invalid
		} catch (org.apache.commons.httpclient.HttpException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		endSession(httpClient);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(LOGNAME, "unLockStore");
		}
	}

	private void endSession(HttpClient httpClient) {
		try {
			httpClient.endSession();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/** getListOfTests
	 * Return a list of the tests to be performed
	 */
	private List getListOfTests(int typeOfTest, String url, XUtilDbSession dbSession, String taminoCollection, String currentStore, Map additionalParameter) {
		if (logger.isLoggable(Level.FINE)) {
			Object objects[] = {new Integer(typeOfTest), url, dbSession, taminoCollection, currentStore};
			logger.entering(LOGNAME, "getListOfTests", objects);
		}

		List testList = new ArrayList();

		// Bits are tested in this fixed order and the first set one wins. A combined value such as
		// 0x00000101 yields only the WebDAV-enabled pair, and a value with none of these bits,
		// such as 0, falls to the last branch.
		if ((typeOfTest & PERFORM_WEBDAV_ENABLED_TEST) > 0) {
			testList.add(new WebDAVenabledTest(url, dbSession, taminoCollection, currentStore));
			testList.add(new DirectoryConsistencyTest(dbSession, taminoCollection, currentStore));			
		} else if ((typeOfTest & PERFORM_NESTEDDIR_WEBDAV_ENABLED_TEST) > 0) {
			// Needs a map holding both keys set by nestedDirWebDavEnabler; a null map or a missing
			// key fails here while unboxing.
			int maximumCollectionsInCollection = ((Integer) additionalParameter.get("maximumCollectionsInCollection")).intValue();
			int maximumDocumentsInLeafCollection = ((Integer) additionalParameter.get("maximumDocumentsInLeafCollection")).intValue();
			testList.add(new WebDAVenabledNestedDirTest(url, dbSession, taminoCollection, currentStore, maximumCollectionsInCollection, maximumDocumentsInLeafCollection));
		} else if ((typeOfTest & PERFORM_NON_EXISTING_DOC_TEST) > 0) {
			testList.add(new NonExistingDocumentTest(dbSession, taminoCollection, currentStore));
			testList.add(new DirectoryConsistencyTest(dbSession, taminoCollection, currentStore));			
		} else if ((typeOfTest & PERFORM_NOT_UNIQUE_URI_TEST) > 0) {
			testList.add(new NotUniqueUriTest(dbSession, taminoCollection, currentStore));
			testList.add(new DirectoryConsistencyTest(dbSession, taminoCollection, currentStore));
		} else if ((typeOfTest & PERFORM_DIR_CONSISTENCY_TEST) > 0) {
			testList.add(new DirectoryConsistencyTest(dbSession, taminoCollection, currentStore));
		} else if ((typeOfTest & PERFORM_CONTENT_LENGTH_TEST) > 0) {
			testList.add(new ContentLengthTest(dbSession, taminoCollection, currentStore));
		} else {
			// All five tests run in this order, because check iterates the list front to back.
			testList.add(new WebDAVenabledTest(url, dbSession, taminoCollection, currentStore));			
			testList.add(new NonExistingDocumentTest(dbSession, taminoCollection, currentStore));
			testList.add(new NotUniqueUriTest(dbSession, taminoCollection, currentStore));
			testList.add(new DirectoryConsistencyTest(dbSession, taminoCollection, currentStore));
			testList.add(new ContentLengthTest(dbSession, taminoCollection, currentStore));
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(LOGNAME, "getListOfTests");
		}

		return testList;
	}
}
