/*
 * Serves a read-only, in-memory tree of monitoring snapshots. retrieveObject builds a directory
 * node for each path and caches it in objects; for ".xml" paths it also caches revision
 * descriptors in descriptors and descriptor. retrieveRevisionContent and
 * retrieveRevisionDescriptor then read those cached descriptors back, and every content read
 * regenerates the XML through getXmlContent. So a file's descriptor exists only after one of those
 * two methods has run for its key. Store and remove calls always throw.
 */
package com.zallador.xtools.xdav.util.monitoring;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XForbiddenException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.XMemoryStore;
import com.zallador.xtools.xdav.util.XUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.content.RevisionNotFoundException;
import org.apache.slide.macro.ForbiddenException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.structure.SubjectNode;

/**
 * This class is a datastore that has only in-memory storage. There are no
 * database interactions.
 */
public class XMonitoringStore extends XMemoryStore implements XGlobals {
	private static final String LOGNAME = LoggerUtil.getThisClassName();
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();

	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	/**
	 * Takes the request's last segment without ".xml" and looks it up in the store parameters to
	 * get a monitored item's path. It then asks that item's monitor for an XML snapshot, or
	 * returns null when Monitor finds no item.
	 */
	private String getXmlContent(Uri uri) {
		String xml = null;

		// Get the parameters
		String styleType = (String) parameters.get("styletype");
		String styleSheet = (String) parameters.get("stylesheet");

		// get requested item
		String requestedItemName = uri.getRelative();
		UriHandler requestedItem = new UriHandler(requestedItemName);
		// getFileName is null unless the last segment ends in ".xml", so "/s1/cache.xml" looks up
		// the parameter "cache".
		String itemName = (String) parameters.get(requestedItem.getFileName());
		// we need to resolve ${store} before
		if (itemName != null && itemName.length() > 0) {
			String storeName = requestedItem.getStoreName();
			UriHandler item = new UriHandler(itemName);
			// A leading "${store}" segment in the parameter value is replaced by the store segment
			// of the request; value "${store}/cache" requested as "/s1/cache.xml" becomes
			// "/s1/cache".
			if (item.tokens.length > 0 && "${store}".equals(item.tokens[0])) {
				item.tokens[0] = storeName;
				itemName = item.toString();
			}
		}

		IMonitorable itemToLookFor = Monitor.getMonitored(itemName);
		if (itemToLookFor != null) {
			try {
				xml = itemToLookFor.getMonitor().snapshotXML(styleType, styleSheet);
			} catch (IOException e) {
				// The failure is returned as content, so the client gets the message instead of a
				// missing resource.
				xml = "<IOException message=\"" + e.getMessage() + "\"/>";
			}
		}

		return xml;
	}

	/**
	 * Retrieves the content of the given revision number.
	 */
	public NodeRevisionContent retrieveRevisionContent(Uri uri, NodeRevisionDescriptor rnd)
		throws ServiceAccessException, RevisionNotFoundException {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "retrieveRevisionContent",
							new Object[] {
								uri,
								((rnd != null)
								 ? (rnd.getRevisionNumber() + "@" + rnd.getBranchName())
								 : null)});
		}

		String key = uri.toString();

		String xmlContent = getXmlContent(uri);
		if (xmlContent == null) {
			// No monitored item for this file is reported as a missing revision.
			throw new RevisionNotFoundException(key, rnd.getRevisionNumber());
		}

		NodeRevisionContent content = new NodeRevisionContent();
		content.setContent(xmlContent.toCharArray());
		// Length and last-modified are refreshed on every read because the snapshot is built anew,
		// and the descriptor is cached again so a following descriptor lookup reports the same
		// length.
		rnd.setContentLength(xmlContent.length());
		rnd.setLastModified(new Date());
		descriptor.put(key, rnd);

		NodeRevisionContent retValue = content;

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME,
						   "retrieveRevisionContent", retValue);
		}

		return retValue;
	}

	/**
	 * Retrieves the object with the given URI.
	 */
	public ObjectNode retrieveObject(Uri uri)
		throws ServiceAccessException, ObjectNotFoundException {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME,
							"retrieveObject",
							new Object[] {uri.toString()});
		}

		String key = uri.toString();
		Object retValue = objects.get(key);

		if (retValue == null) {
			// Keys outside this store's scope are never synthesized.
			if (!key.startsWith(scope.toString())) {
				throw new ObjectNotFoundException(uri);
			}
			else {
				String relativeName = uri.getRelative();

				Vector children = new Vector();
				Object child = null;
				String childName = "";

				// Determine what kind of request this is. Get the list of
				// children.

				if (XUtil.endsWithIgnoreCase(relativeName, ".xml")) {
					// a monitorable is selected
					// Create the requested descriptors
					NodeRevisionDescriptor rnd = XDescriptors.createMemberNRD(key, "text/xml");
					// Both descriptor objects are cached under the same key so that later
					// descriptor and content lookups for this file succeed.
					NodeRevisionDescriptors rnds = XDescriptors.createNRDs(key);

					// The snapshot is built here so a missing item fails as not found and the
					// descriptor gets a length; the content is generated again when it is read.
					String xmlContent = getXmlContent(uri);
					if (xmlContent == null) {
						throw new ObjectNotFoundException(uri);
					}
					NodeRevisionContent content = (new NodeRevisionContent());
					content.setContent(xmlContent.toCharArray());

					rnd.setContentLength(xmlContent.length());
					descriptors.put(key, rnds);
					descriptor.put(key, rnd);
				}
				else if (relativeName.length() != 0) {
					// a monitor is selected
					// get the parameters passed to the uri
					for (Enumeration e = parameters.keys(); e.hasMoreElements(); ) {
						// In any non-root folder, every parameter except "stylesheet" whose value
						// is not "/" becomes a child file. For example, cache=${store}/cache lists
						// key + "/cache.xml", and every such folder lists the same files.
						String param = (String) e.nextElement();
						// skip the stylesheet parameter, and parameters with value "/"
						if (!param.equals("stylesheet") && !"/".equals((String) parameters.get(param))) {
							children.add(key + "/" + param + ".xml");
						}
					}
				}
				else {
					// it is the root
					IMonitorable rootItem = Monitor.getMonitored(relativeName + '/');
					// At the root relativeName is empty, so the item is looked up under "/". Its
					// children are the monitored children's names plus the parameters whose value
					// is exactly "/".
					if (rootItem != null) {
						// list the children of rootItem
						Iterator i = rootItem.getMonChildren().iterator();
						while (i.hasNext()) {
							children.add(key + "/" + ((IMonitorable) i.next()).getMonName());
						}
						// get the parameters passed to the uri
						for (Enumeration e = parameters.keys(); e.hasMoreElements(); ) {
							String param = (String) e.nextElement();
							// Only parameters valued "/" appear at the root, which is the
							// complement of the folder filter above.
							if ("/".equals((String) parameters.get(param))) {
								children.add(key + "/" + param + ".xml");
							}
						}
					}
				}

				retValue = new SubjectNode(key,
										   children,
										   new Vector());
				// a folder is described as a collection, unless the descriptors are known already
				if (!descriptor.containsKey(key)) {
					descriptors.put(key, XDescriptors.createNRDs(key));
					descriptor.put(key, XDescriptors.createCollectionNRD(key));
				}

				// A later lookup of this key finds the node in objects and skips this branch, so
				// the child list is not rebuilt.
				objects.put(key, (ObjectNode) retValue);
			}
		}

		ObjectNode result = ((ObjectNode) retValue).cloneObject();

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME,
						   "retrieveObject",
						   ((result != null) ? result.getUri() : null));
		}

		return result;
	}

	/**
	 * Storing objects is not allowed; always throws.
	 */
	public void storeObject(Uri uri, ObjectNode object)
		throws ServiceAccessException, ObjectNotFoundException {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME,
							"storeObject",
							new Object[] {
								uri,
								(object != null) ? object.getUri() : null});
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "storeObject");
		}

		// Every store request is rejected, wrapping a ForbiddenException in the
		// ServiceAccessException.
		throw new ServiceAccessException(this, new ForbiddenException(uri.toString(), new XForbiddenException("Invalid uri: " + uri.toString())));
	}

	/**
	 * Reads only descriptors cached under the URI by retrieveObject or retrieveRevisionContent;
	 * number is ignored. Non-collections get the current time as last-modified, because their
	 * content is regenerated on each read.
	 */
	public NodeRevisionDescriptor retrieveRevisionDescriptor(Uri uri, NodeRevisionNumber number)
		throws ServiceAccessException, RevisionDescriptorNotFoundException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME,
							"retrieveRevisionDescriptor",
							new Object[] {
								uri,
								number});
		}

		String key = uri.toString();
		NodeRevisionDescriptor retValue = null;

		NodeRevisionDescriptor nrd = (NodeRevisionDescriptor)descriptor.get(key);

		if (nrd == null) {
			throw new RevisionDescriptorNotFoundException(key);
		}
		else {
			if ( !(XDescriptors.isCollection(nrd))) {
				nrd.setLastModified(new java.util.Date());
			}
		}
		retValue = nrd.cloneObject();

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME,
						   "retrieveRevisionDescriptor",
						   (retValue != null)
						   ? (retValue.getRevisionNumber() + "@" + retValue.getBranchName())
						   : null);
		}

		return retValue;
	}

	/**
	 * Removal is rejected the same way as storeObject, so cached descriptors are never removed
	 * through this store.
	 */
	public void removeRevisionDescriptor(Uri uri, NodeRevisionNumber number)
		throws ServiceAccessException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME,
							"removeRevisionDescriptor",
							new Object[] {
								uri,
								number});
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeRevisionDescriptor");
		}

		throw new ServiceAccessException(this, new ForbiddenException(uri.toString(), new XForbiddenException("Invalid uri: " + uri.toString())));
	}

	/**
	 * Helper class to handle Uris received as a String.
	 */
	static class UriHandler {

		/**
		 * tokens holds the non-empty path segments split on "/". StringTokenizer drops empty ones,
		 * so "/a//b/" gives ["a","b"] and "" or "/" gives an empty array.
		 */
		String[] tokens = null;
		UriHandler(String uri) {
			StringTokenizer st = new StringTokenizer(uri, "/");
			int count = st.countTokens();
			tokens = new String[count];
			for (int i = 0; i < tokens.length; i++) {
				tokens[i] = st.nextToken();
			}
		}

		boolean isSnapshotFile() {
			// Any depth counts as long as the last segment ends in ".xml", compared without case.
			return (tokens.length > 0) && XUtil.endsWithIgnoreCase(tokens[tokens.length - 1], ".xml");
		}

		boolean isFolder() {
			// A folder is exactly one segment without ".xml", so "/s1" qualifies but "/s1/sub"
			// does not.
			return (tokens.length == 1) && !XUtil.endsWithIgnoreCase(tokens[0], ".xml");
		}

		boolean isRoot() {
			return (tokens.length == 0);
		}
		/**
		 * returns the name of the file without path and extension
		 */
		String getFileName() {
			String filename = null;
			if (isSnapshotFile()) {
				filename = XUtil.stripExtension(tokens[tokens.length - 1]);
			}
			return filename;
		}

		/**
		 * returns the first path segment for a folder or a snapshot file directly below it
		 */
		String getStoreName() {
			String storename = null;
			// "/s1" and "/s1/cache.xml" both give "s1", while "/cache.xml", "/s1/sub" and
			// "/s1/a/b.xml" give null.
			if (isFolder()) {
				storename = tokens[0];
			}
			else if (isSnapshotFile() && tokens.length == 2) {
				storename = tokens[0];
			}
			return storename;
		}

		public String toString() {
			String result = null;
			// Rebuilds the path with a leading slash and no trailing one, so "a/b/" becomes "/a/b"
			// and an empty path becomes "/".
			if (tokens.length == 0) {
				result =  "/";
			}
			else {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < tokens.length; i++) {
					sb.append("/").append (tokens[i]);
				}
				result = sb.toString();
			}
			return result;
		}
	}
}
