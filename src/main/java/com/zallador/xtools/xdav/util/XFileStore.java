/*
 * Keeps the content of an Apache Slide store as plain files and directories below a configured
 * root, while object nodes live in per-transaction maps inherited from XMemoryStore. setParameters
 * must run first, because it sets rootpath; every later operation turns the Uri's relative part
 * into a File through resolveFile, which refuses canonical paths outside that root. Collections
 * appear as directories made by createRevisionDescriptor. Members are files written by
 * createRevisionContent and rewritten by storeRevisionContent. Revision descriptors are not stored
 * but rebuilt on each read from the file's kind, timestamp and length. Object nodes are derived
 * from directory listings in retrieveObject and cached until commit, rollback or a call from a
 * differently named thread clears the node caches.
 */
package com.zallador.xtools.xdav.util;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.content.RevisionAlreadyExistException;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.content.RevisionNotFoundException;
import org.apache.slide.structure.ObjectAlreadyExistsException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.structure.SubjectNode;

/**
 * Store content as files in the local file system.
 */
public class XFileStore extends XMemoryStore implements XGlobals { 
	/**
	 * Logger name and short class name used in every entering/exiting trace; all tracing here is
	 * guarded by isLoggable(Level.FINE), so argument arrays are only built when FINE is enabled.
	 */
	private static final String LOGNAME = LoggerUtil.getThisClassName();
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	// properties
	private static final String ROOTPATH = "rootpath";
	// runtime parameters
	protected String rootpath = null;
	// backend stores only one transaction per thread!
	private String currentThreadName = "";

	/**
	 * Only traces; rootpath stays null until setParameters runs, so every path method depends on
	 * that call coming first.
	 */
	public XFileStore() {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "<init>");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "<init>");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Get the part of a path below the root path
	 *
	 * @param Uri the path to strip the root path from
	 * @return the remaining path, always starting with "/"
	 */
	private String getRelative(String Uri) {
		String relative = null;

		// Anything no longer than the root path, the root path itself included, maps to the store
		// root "/".
		if (Uri.length() <= rootpath.length()) {
			relative = "/";
		} else {
			// Example: rootpath "data" (length 4) and Uri "data/docs" give "/docs"; a slash is
			// added when the cut leaves none, so the result always starts with "/".
			relative = Uri.substring(rootpath.length());
			if (!relative.startsWith("/")) {
				relative = "/" + relative;
			}
		}

		return relative;
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Map a path relative to the store onto a file below the root path
	 *
	 * @param relative the path relative to the store
	 * @return the file for that path
	 * @exception ServiceAccessException When the path does not lie below the root path
	 */
	private File resolveFile(String relative) throws ServiceAccessException {
		// Callers pass Uri.getRelative() and it is appended as text; the containment test below
		// compares canonical forms, which removes ".." segments and resolves symbolic links.
		File f = new File(rootpath + relative);
		try {
			// With an empty rootpath the base is the canonical form of "/", the file system root.
			String basePath = new File(rootpath + "/").getCanonicalPath();
			String filePath = f.getCanonicalPath();
			// The separator is appended so that base "/srv/store" does not accept "/srv/store2/x";
			// a base that already ends with one, such as "/", is used unchanged.
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			// The root itself passes through the equals test; anything else must lie strictly
			// inside it, otherwise the call fails before the File is used.
			if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
				throw new ServiceAccessException(this, "Path outside of store root: " + relative);
			}
		} catch (IOException e) {
			// Canonicalisation touches the file system and can fail; that failure is reported the
			// same way as an out-of-root path.
			throw new ServiceAccessException(this, e);
		}
		return f;
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Is called during initialization and is passed all parameters
	 *
	 * @param parameters hash table of parameters
	 */
	public void setParameters(Hashtable parameters) throws ServiceParameterErrorException, ServiceParameterMissingException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "setParameters", new Object[] { parameters });
		}

		// The superclass receives the same table first, so its settings are in place before
		// rootpath is derived.
		super.setParameters(parameters);

		// configure store
		String value = (String) parameters.get(ROOTPATH);
		// Without the parameter rootpath is empty, and resolveFile then treats the file system
		// root as the store root.
		if (value == null) {
			rootpath = "";
		} else {
			// UriHandler drops empty segments and the leading slash and expands ${name} tokens:
			// "/var/store" becomes "var/store", which File resolves against the working directory,
			// while "/${user.home}/store" starts with that property's value.
			rootpath = new UriHandler(value).getPath();
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "setParameters");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Permanently store all changes to the store.
	 *
	 * @param xid Transaction identifier of the currently stored transaction
	 * @param onePhase <code>true</code>if a single phase commit is performed
	 */
	public void commit(final Xid xid, boolean onePhase) throws XAException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "commit", new Object[] { xid, Boolean.valueOf(onePhase) });
		}

		// The superclass completes the transaction first; only then are the caches emptied, so the
		// next transaction reads directories afresh. While another thread's transaction is open
		// they are kept, since they hold its nodes not yet written.
		super.commit(xid, onePhase);
		if (currentContexts.isEmpty()) {
			clearCaches();
		}
		// Resetting the name makes the next retrieveObject, from any thread, adopt its own thread
		// name and clear the caches once more.
		currentThreadName = "";

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "commit");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Rolls back a transaction.
	 *
	 * @param xid Transaction identifier of the currently stored transaction
	 */
	public void rollback(final Xid xid) throws XAException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "rollback", new Object[] { xid });
		}

		super.rollback(xid);
		// Same order as commit: the superclass undoes its work, then the node caches are emptied, so
		// nodes held only by createObject or storeObject are dropped and retrieveObject rebuilds
		// from disk; while another thread's transaction is open they are kept, as in commit.
		if (currentContexts.isEmpty()) {
			clearCaches();
		}
		currentThreadName = "";

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "rollback");
		}
	} 
	//---------------------------------------------------------------------------------
	private static void close(Closeable stream) {
		try {
			if (stream != null) stream.close();
		} catch (IOException e) {
		}
	}
	//---------------------------------------------------------------------------------
	protected void clearCaches() {
		// Empties the four node and revision maps inherited from the superclass; afterwards
		// retrieveObject rebuilds each node from the directory listing on first access. Locks and
		// permissions are kept, since they cannot be rebuilt from disk.
		objects.clear();
		descriptors.clear();
		descriptor.clear();
		content.clear();
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Retrieve/access the content of a revision for a given revision uri and its revision number.
	 *
	 * @param revisionUri Uri of the revision that the revision descriptor belongs to
	 * @param revisionDescriptor NodeRevisionDescriptor specifying the revision from which the content should be accessed
	 * @return Revision's NodeRevisionContent object, which can be used to stream the data from/to the server
	 * @exception ServiceAccessException When the content can not be accessed for any reason
	 * @exception RevisionNotFoundException When revision with given revision number does not exist
	 */
	public NodeRevisionContent retrieveRevisionContent(Uri revisionUri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException, RevisionNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "retrieveRevisionContent", new Object[] { revisionUri, (revisionDescriptor != null ? revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName() : null) });
		}

		// Only the Uri picks the file; the descriptor's revision number and branch do not, so
		// every revision of a resource reads the same file.
		String uri = revisionUri.toString();
		String relative = revisionUri.getRelative();

		File f = resolveFile(relative);

		NodeRevisionContent result = new NodeRevisionContent();
		try {
			// The open stream is handed to the result and not closed here, so whoever reads the
			// content owns it; a directory also makes FileInputStream throw FileNotFoundException
			// and is reported as a missing revision.
			result.setContent(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			// revisionDescriptor must be non-null on this path, because its number goes into the
			// exception.
			throw new RevisionNotFoundException(uri, revisionDescriptor.getRevisionNumber());
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "retrieveRevisionContent", result);
		}

		return result;
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Create a revision with the specified revision descriptor.
	 *
	 * @param revisionUri URI of the revision that the revision descriptor belongs to
	 * @param revisionDescriptor NodeRevisionDescriptor specifying the revision from which the content should be accessed
	 * @param content The new content
	 * @exception ServiceAccessException When the content can not be accessed for any reason
	 * @exception RevisionAlreadyExistException When a revision with given revision number does already exist
	 */
	public void createRevisionContent(Uri revisionUri, NodeRevisionDescriptor revisionDescriptor, NodeRevisionContent content) throws ServiceAccessException, RevisionAlreadyExistException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createRevisionContent", new Object[] { revisionUri, (revisionDescriptor != null ? revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName() : null), content });
		}

		String uri = revisionUri.toString();
		String relative = revisionUri.getRelative();

		File f = resolveFile(relative);

		// Existence is checked before writing, so create never overwrites; a directory at that
		// path counts as existing too.
		if (f.exists()) {
			throw new RevisionAlreadyExistException(uri, revisionDescriptor.getRevisionNumber());
		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			// Copies byte by byte, with the buffered wrappers avoiding one system call per byte;
			// FileOutputStream creates the file and throws FileNotFoundException, an IOException,
			// when the parent directory is missing.
			in = new BufferedInputStream(content.streamContent());
			out = new BufferedOutputStream(new FileOutputStream(f));
			int ch = in.read();
			while (ch != -1) {
				out.write(ch);
				ch = in.read();
			}

			// After a complete copy the streams are closed; input first, then the output is
			// flushed and closed so its last buffered bytes reach the file.
			in.close();
			out.flush();
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			// The trace is printed and the failure rethrown wrapped, so callers only see
			// ServiceAccessException; bytes already written stay in the file.
			throw new ServiceAccessException(this, ex);
		} finally {
			// Both streams are closed on every path; a second close is harmless.
			close(in);
			close(out);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createRevisionContent");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Store the content of a revision for a given revision uri and its revision number.
	 *
	 * @param revisionUri Uri of the revision that the revision descriptor belongs to
	 * @param revisionDescriptor NodeRevisionDescriptor specifying the revision from which the content should be accessed
	 * @param content The new content
	 * @exception ServiceAccessException When the content can not be accessed for any reason
	 * @exception RevisionNotFoundException When revision with given revision number does not exist
	 */
	public void storeRevisionContent(Uri revisionUri, NodeRevisionDescriptor revisionDescriptor, NodeRevisionContent content) throws ServiceAccessException, RevisionNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "storeRevisionContent", new Object[] { revisionUri, (revisionDescriptor != null ? revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName() : null), content });
		}

		String uri = revisionUri.toString();
		String relative = revisionUri.getRelative();

		File f = resolveFile(relative);

		// Counterpart of createRevisionContent: the file must already exist, and FileOutputStream
		// truncates it before the new bytes are copied in.
		if (!f.exists()) {
			throw new RevisionNotFoundException(uri, revisionDescriptor.getRevisionNumber());
		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(content.streamContent());
			out = new BufferedOutputStream(new FileOutputStream(f));
			int ch = in.read();
			while (ch != -1) {
				out.write(ch);
				ch = in.read();
			}

			in.close();
			out.flush();
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new ServiceAccessException(this, ex);
		} finally {
			close(in);
			close(out);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "storeRevisionContent");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Remove the content of a revision for a given revision uri and its revision number.
	 *
	 * @param revisionUri uri of the revision that the revision descriptor belongs to
	 * @param revisionDescriptor NodeRevisionDescriptor specifying the revision from which the content should be accessed
	 * @exception ServiceAccessException When the content can not be accessed for any reason
	 */
	public void removeRevisionContent(Uri revisionUri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeRevisionContent", new Object[] { revisionUri, (revisionDescriptor != null ? revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName() : null) });
		}

		String uri = revisionUri.toString();
		String relative = revisionUri.getRelative();

		File f = resolveFile(relative);
		// The delete result is only logged, so a missing file or a directory that still has
		// entries ends the call without an exception.
		boolean delete = f.delete();

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeRevisionContent", Boolean.valueOf(delete));
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Retrieve the object node for a given uri.
	 *
	 * @param uri Uri to the requested object
	 * @return Object node for this uri
	 * @exception ServiceAccessException When the object node can not be accessed for any reason
	 * @exception ObjectNotFoundException When object with given uri does not exist
	 */
	public ObjectNode retrieveObject(Uri uri) throws ServiceAccessException, ObjectNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "retrieveObject", new Object[] { uri });
		}

		// Caches are scoped by thread name: the first call from a differently named thread adopts
		// that name and drops all cached nodes so far, unless a transaction is open and may still
		// hold nodes created or stored but not yet committed.
		if (!currentThreadName.equals(Thread.currentThread().getName())) {
			currentThreadName = Thread.currentThread().getName();
			if (currentContexts.isEmpty()) {
				clearCaches();
			}
		}

		String puri = uri.toString();
		String relative = uri.getRelative();
		// The handler only serves the root test on the relative path, so "", "/" and "//" all
		// count as root.
		UriHandler uriHandler = new UriHandler(relative);
		File f = resolveFile(relative);

		// The cache key is the full Uri string, the same key used by storeObject, createObject and
		// removeObject.
		Object result = objects.get(puri);

		// The root folder is created on demand; any other missing path is only accepted if it is cached
		if (!f.exists()) {
			if (uriHandler.isRoot()) {
				// The new root is an empty directory, so the listing below yields no children for
				// it.
				f.mkdir();
			} else if (result == null) {
				throw new ObjectNotFoundException(uri);
			}
		}

		if (result == null) {
			Vector children = new Vector();
			Vector links = new Vector();

			// list() returns null for a plain file, so a member gets no children; for a directory
			// each entry name, in no guaranteed order, is appended to this Uri, e.g. "/files/docs"
			// plus "a.txt" gives "/files/docs/a.txt".
			String[] files = f.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					children.add(i, puri + "/" + files[i]);
				}
			}

			// Every node built from disk is a SubjectNode with an empty link list, whether it
			// stands for a file or a directory.
			result = new SubjectNode(puri, children, links);
			objects.put(puri, result);
		}

		// The caller gets the result of cloneObject, not the cached instance; storeObject caches a
		// clone likewise, so the two never share one object.
		result = ((ObjectNode) result).cloneObject();

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "retrieveObject", (result != null ? ((ObjectNode) result).getUri() : null));
		}
		return (ObjectNode) result;
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Stores an object node for a given uri.
	 *
	 * @param uri Uri to the object that should be stored
	 * @param object Object node to store
	 * @exception ServiceAccessException When the object node can not be accessed for any reason
	 * @exception ObjectNotFoundException When object with given uri does not exist
	 */
	public void storeObject(Uri uri, ObjectNode object) throws ServiceAccessException, ObjectNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "storeObject", new Object[] { uri, (object != null ? object.getUri() : null) });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();
		File f = resolveFile(relative);

		// Only paths present on disk, or created and cached but not yet written, may be stored; the
		// node goes into the cache alone and nothing is written, so it lasts only until the caches
		// are next cleared.
		if (!f.exists() && objects.get(puri) == null) {
			throw new ObjectNotFoundException(uri);
		}

		objects.put(puri, object.cloneObject());
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "storeObject");
		}

	} 
	//---------------------------------------------------------------------------------
	/**
	 * Creates an object node for the object with the given uri.
	 *
	 * @param uri Uri of the object to store
	 * @param object Object node to create
	 * @exception ServiceAccessException When the object node can not be accessed for any reason
	 * @exception ObjectAlreadyExistsException When an object with given namespace and name does already exist
	 */
	public void createObject(Uri uri, ObjectNode object) throws ServiceAccessException, ObjectAlreadyExistsException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createObject", new Object[] { uri, (object != null ? object.getUri() : null) });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();
		File f = resolveFile(relative);

		// Fails when a file or directory already exists at the path, even if nothing for it is
		// cached.
		if (f.exists()) {
			throw new ObjectAlreadyExistsException(puri);
		}
	
		// Only the cache changes; the path stays absent on disk until createRevisionDescriptor
		// makes a collection's directory or createRevisionContent writes a member's file, and
		// until then retrieveObject accepts the Uri only through this entry.
		objects.put(puri, object.cloneObject());

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createObject");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Removes an object node for the object with the given uri.
	 *
	 * @param uri uri of the object to store
	 * @param object Object node to remove (may be null)
	 * @exception ServiceAccessException When the object node can not be accessed for any reason
	 * @exception ObjectNotFoundException When object with given uri does not exist
	 */
	public void removeObject(Uri uri, ObjectNode object) throws ServiceAccessException, ObjectNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeObject", new Object[] { uri, (object != null ? object.getUri() : null) });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();

		// Presence is judged by the cache: a path that exists on disk but was not retrieved,
		// created or stored in the current cache scope raises ObjectNotFoundException, and removal
		// drops only the cache entry, leaving files to removeRevisionContent and
		// removeRevisionDescriptors.
		Object result = objects.get(puri);
		if (result == null) {
			throw new ObjectNotFoundException(uri);
		}

		objects.remove(puri);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeObject");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Retrieve a set of all revision descriptors for a given uri.
	 *
	 * @param uri Uri to the revision set
	 * @return Set of NodeRevisionDescriptor
	 * @exception ServiceAccessException When the revision descriptors can not be accessed for any reason
	 * @exception RevisionDescriptorNotFoundException When if a revision descriptor with given revision number does not exist
	 */
	public NodeRevisionDescriptors retrieveRevisionDescriptors(Uri uri) throws ServiceAccessException, RevisionDescriptorNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "retrieveRevisionDescriptors", new Object[] { uri });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();
	
		File f = resolveFile(relative);

		// Existence on disk is the only check; the returned set is built by XDescriptors from the
		// Uri alone.
		if (!f.exists()) {
			throw new RevisionDescriptorNotFoundException(puri);
		}

		NodeRevisionDescriptors result = XDescriptors.createNRDs(puri);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "retrieveRevisionDescriptors", (result != null ? result.getUri() : null));
		}

		return result;
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Creates a new set of node revision descriptors
	 *
	 * @param uri Uri to the set of revision descriptors to store
	 * @param nodeRevisionDescriptors Set of RevisionDescriptors to create
	 * @exception ServiceAccessException When the revision descriptors can not be created for any reason
	 */
	public void createRevisionDescriptors(Uri uri, NodeRevisionDescriptors nodeRevisionDescriptors) throws ServiceAccessException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createRevisionDescriptors",
							new Object[] { uri, (nodeRevisionDescriptors != null ? nodeRevisionDescriptors.getUri() : null) });
		}

		// Apart from tracing nothing happens here: neither the disk nor any cache changes when a
		// descriptor set is created.
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createRevisionDescriptors");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Store a set of already existing revision descriptors.
	 *
	 * @param uri Uri to the set of revision descriptors to store
	 * @param nodeRevisionDescriptors Set of RevisionDescriptors to store
	 * @exception ServiceAccessException When the revision descriptors can not be accessed for any reason
	 * @exception RevisionDescriptorNotFoundException When if a revision descriptor with given revision number does not exist
	 */
	public void storeRevisionDescriptors(Uri uri, NodeRevisionDescriptors nodeRevisionDescriptors) throws ServiceAccessException, RevisionDescriptorNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "storeRevisionDescriptors",  new Object[] { uri, (nodeRevisionDescriptors != null ? nodeRevisionDescriptors.getUri() : null) });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();
	
		File f = resolveFile(relative);
		
		// Only verifies that the path exists; the descriptors passed in are neither cached nor
		// written, since retrieveRevisionDescriptors rebuilds them each time.
		if (!f.exists()) {
			throw new RevisionDescriptorNotFoundException(puri);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "storeRevisionDescriptors");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Remove a set of revision descriptors for a given uri.
	 *
	 * @param uri Uri to the set of node revision descriptors that should be removed
	 * @exception ServiceAccessException When the revision descriptors can not be accessed for any reason
	 */
	public void removeRevisionDescriptors(Uri uri) throws ServiceAccessException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeRevisionDescriptors", new Object[] { uri });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();

		File f = resolveFile(relative);
		// Deletes the path itself, file or directory; File.delete fails without an exception on a
		// directory that still has entries, and its result is not used.
		if (f.exists()) {
			f.delete();
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeRevisionDescriptors");
		}
	} 
	//---------------------------------------------------------------------------------
	/** 
	 * Retrieve/access a revision descriptor for a given revision uri and revision number.
	 *
	 * @param uri uri of the revision to access
	 * @param number number of the revision
	 * @return found revision descriptor
	 * @exception ServiceAccessException When the revision descriptor can not be accessed for any reason
	 * @exception RevisionDescriptorNotFoundException When the revision descriptor can not be found
	 */
	public NodeRevisionDescriptor retrieveRevisionDescriptor(Uri uri, NodeRevisionNumber number) throws ServiceAccessException, RevisionDescriptorNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "retrieveRevisionDescriptor", new Object[] { uri, number });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();
		File f = resolveFile(relative);

		if (!f.exists()) {
			throw new RevisionDescriptorNotFoundException(puri);
		}

		NodeRevisionDescriptor result = null;
		// The kind follows the file system: a directory yields a collection descriptor, anything
		// else a member descriptor.
		if (f.isDirectory()) {
			result = XDescriptors.createCollectionNRD(puri);
		} else {
			result = XDescriptors.createMemberNRD(puri);
		}
		
		long lmdate = f.lastModified();
		// lastModified returns 0 when the time is unknown or unreadable, leaving the dates
		// XDescriptors set; otherwise both dates get the same value, because File offers no
		// creation time.
		if (lmdate > 0) {
			result.setLastModified(new Date(lmdate));
			result.setCreationDate(new Date(lmdate));
		}

		// Read on every call, so for a member it reflects the bytes last written by
		// createRevisionContent or storeRevisionContent.
		result.setContentLength(f.length());

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "retrieveRevisionDescriptor", (result != null ? result.getRevisionNumber() + "@" + result.getBranchName() : null));
		}

		return result;
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Create a new revision descriptor.
	 *
	 * @param uri uri of the revision to store
	 * @param revisionDescriptor the new revision descriptor
	 * @exception ServiceAccessException When the revision descriptor can not be created for any reason
	 */
	public void createRevisionDescriptor(Uri uri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createRevisionDescriptor", new Object[] { uri, (revisionDescriptor != null ? revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName() : null) });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();
		File f = resolveFile(relative);

		// Only collections get something on disk here, a directory; members get their file from
		// createRevisionContent, and mkdir creates one level, so the parent must already exist.
		if (!f.exists() && isCollection(revisionDescriptor)) {
			f.mkdir();
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createRevisionDescriptor");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Store a already existing revision descriptor.
	 *
	 * @param uri uri of the revision to store
	 * @param revisionDescriptor the revision descriptor to store
	 * @exception ServiceAccessException When the revision descriptor can not be accessed for any reason
	 * @exception RevisionDescriptorNotFoundException When the revision descriptor can not be found
	 */
	public void storeRevisionDescriptor(Uri uri, NodeRevisionDescriptor revisionDescriptor) throws ServiceAccessException, RevisionDescriptorNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "storeRevisionDescriptor", new Object[] { uri, (revisionDescriptor != null ? revisionDescriptor.getRevisionNumber() + "@" + revisionDescriptor.getBranchName() : null) });
		}

		String puri = uri.toString();
		String relative = uri.getRelative();
		File f = resolveFile(relative);

		// Only existence is checked; the descriptor is not kept, and retrieveRevisionDescriptor
		// recomputes dates and length from the file.
		if (!f.exists()) {
			throw new RevisionDescriptorNotFoundException(puri);
		}		

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "storeRevisionDescriptor");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * Remove a revision descriptor.
	 *
	 * @param uri the uri of the revision to be removed
	 * @param number the number of the revision to be removed
	 * @exception ServiceAccessException When the revision descriptor can not be accessed for any reason
	 */
	public void removeRevisionDescriptor(Uri uri, NodeRevisionNumber number) throws ServiceAccessException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeRevisionDescriptor", new Object[] { uri, number });
		}

		// Nothing is removed here; the file or directory itself goes through
		// removeRevisionDescriptors or removeRevisionContent.
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeRevisionDescriptor");
		}
	} 
	//---------------------------------------------------------------------------------
	/**
	 * used to convert the URI into a file path name.
	 *
	 */
	static class UriHandler {
		/**
		 * Delimiters of a placeholder token; resolve() strips two leading characters and one
		 * trailing character to match them.
		 */
		private final String PH_START="${";
		private final String PH_END="}";
		
		/**
		 * Path segments split on "/"; resolve() replaces placeholder entries in place, and the
		 * resolved flag limits that to one pass.
		 */
		String[] tokens = null;
		boolean resolved = false;

		UriHandler(String uri) {
			// StringTokenizer skips empty segments, so "/a//b/" yields "a" and "b", while "", "/"
			// or "//" yield no tokens.
			StringTokenizer tokenizer = new StringTokenizer(uri,"/");

			int n = tokenizer.countTokens();
			tokens = new String[n];
			for (int i=0; i< n; i++) {
				tokens[i] = tokenizer.nextToken();
			}
		}
		
		boolean isRoot() {
			// True when the path has no non-empty segment; it reads the raw tokens and never
			// triggers placeholder expansion.
			return (tokens.length == 0);
		}

		String getPath() {
			StringBuffer s = new StringBuffer();
			// Placeholders are expanded before joining with the platform separator; nothing is put
			// in front, so a leading slash of the input does not survive.
			resolve();
			for (int i=0; i< tokens.length; i++) {
				if (i > 0) s.append(File.separator);
				s.append(tokens[i]);
			}

			return s.toString();
		}

		String getFileName() {
			// Needs at least one token: for a root path the index is -1 and the array access
			// throws.
			return XUtil.stripExtension(tokens[tokens.length-1]);
		}
		
		/**
		 * resolve parameterized tokens of the form ${name}
		 * by the value of the system property of that name
		 */
		private void resolve() {
			if (!resolved) {
				for (int i=0; i< tokens.length; i++) {
					// Only a whole segment that starts with "${" and ends with "}" counts, e.g.
					// "${user.home}"; "a${x}" stays as it is.
					if ((tokens[i].startsWith(PH_START)) && (tokens[i].endsWith(PH_END))) {
						// Example: "${user.home}" has length 12, and substring(2, 11) gives
						// "user.home".
						String property = tokens[i].substring(2, tokens[i].length()-1);
						// The value is kept as one token and may hold separators, so one
						// placeholder can become several directory levels; System.getProperty
						// returns null for an unset property.
						tokens[i] = System.getProperty(property);
					}
				}

				// Setting the flag after the loop keeps later getPath calls from looking up
				// properties again on already replaced tokens.
				resolved = true;
			}
		}
	}
	//---------------------------------------------------------------------------------
}
//---------------------------------------------------------------------------------------------------------
