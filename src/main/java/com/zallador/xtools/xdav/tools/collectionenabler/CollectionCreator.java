/*
 * Creates WebDAV collection descriptors in a Tamino collection through an XUtilDbSession and keeps
 * each parent's list of children up to date. branchCreator walks a path from the root, creating
 * every missing collection and linking each new level to its parent with addChildEntry.
 * createCollection and the child-entry methods each process one descriptor and commit it at once.
 * deleteChildEntry removes a single child from a parent's list. Most failures are printed rather
 * than thrown, so a caller is not told when only part of a path was built.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.IDescriptors;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.slide.structure.SubjectNode;

public class CollectionCreator implements IBranchCreator, XGlobals {

  private static final String LOGNAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOGNAME);

  /**
   * All reads and writes go through this caller-supplied session, which ResourceCreator also uses
   * for its own writes.
   */
  private XUtilDbSession dbSession;
  private String taminoCollection;
  private String store;

  public CollectionCreator(XUtilDbSession dbSession, String taminoCollection, String store) {
    this.dbSession = dbSession;
    this.taminoCollection = taminoCollection;
    this.store = store;
  }

  /**
   * Builds every level of a path. One trailing slash is dropped, and an existing full path ends
   * the call at once. Otherwise each prefix is formed with a leading slash: for "/a/b/" it creates
   * "/a", then adds "/a/b" to the children of "/a", then creates "/a/b". The top level is never
   * added to any parent's list, and StringTokenizer skips the empty segments that doubled slashes
   * produce.
   */
  public void branchCreator(String uri) {

    if (logger.isLoggable(Level.FINE)) logger.entering(LOGNAME, "branchCreator", new Object[] { uri});

    if (uri.endsWith("/")) {
      uri = uri.substring(0, uri.length()-1);
    }

    // One try covers the whole walk, so an exception from the existence test or from addChildEntry
    // stops it and leaves the deeper levels uncreated.
    try {
      if (dbSession.testIfUriExists(taminoCollection, uri)) {
        if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "branchCreator");
        return;
      }

      String liftedUri = "";
      StringTokenizer comp = new StringTokenizer(uri, "/");

      while (comp.hasMoreElements()) {
        String subComp = (String)comp.nextElement();
        // The child entry is written before the child collection itself, so the parent is linked
        // even when the child already existed.
        if (!liftedUri.equals("")) addChildEntry(liftedUri, liftedUri + "/" + subComp);
        liftedUri = liftedUri + "/" + subComp;
        doCreateCollection(liftedUri);
      }
    } catch(Exception xx) { xx.printStackTrace(); }

    if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "branchCreator");
  }

  /**
   * Creates one collection unless its URI already exists; errors are printed here and never reach
   * branchCreator.
   */
  private void doCreateCollection(String uri) {

    if (uri.endsWith("/")) {
      uri = uri.substring(0, uri.length()-1);
    }

    try {
      if (dbSession.testIfUriExists(taminoCollection, uri))
        return;
      else
        createCollection(uri);
    } catch(Exception xx){
      xx.printStackTrace();
    }
  }

  /**
   * Writes a single collection descriptor and commits it right away, so each level that
   * branchCreator creates is committed separately.
   */
  protected void createCollection(String uri) throws XException {

    if (logger.isLoggable(Level.FINE)) logger.entering(LOGNAME, "collectionCreator", new Object[] { uri});

    XDescriptors descriptors = XDescriptors.createCollectionDescriptor(taminoCollection, uri, false);
    List descriptorsList = new ArrayList();
    descriptorsList.add(descriptors);
    dbSession.processDescriptors(descriptorsList);
    dbSession.commit();

    if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "collectionCreator");
  }

  /**
   * Rewrites the parent's child list by copying the existing children except any equal to uri and
   * then appending uri, so uri appears exactly once and last. For children [/a/b, /a/x] and uri
   * /a/b, the new list is [/a/x, /a/b]. The object node is replaced by a fresh SubjectNode whose
   * third argument is an empty Vector, so nothing else from the old node is kept.
   */
  public void addChildEntry(String parentUri, String uri) throws XException {

    if (logger.isLoggable(Level.FINE)) logger.entering(LOGNAME, "addChildEntry", new Object[] { parentUri, uri});

    try {
      Vector children = new Vector();
      IDescriptors descriptors = dbSession.readDescriptors(parentUri);
      Enumeration e = descriptors.getObjectNode().enumerateChildren();
      while (e.hasMoreElements()) {
        String child = (String)e.nextElement();
        if (!child.equals(uri)) children.add(child);
      }
      children.add(uri);
      SubjectNode objectNode = new SubjectNode(parentUri, children, new Vector());
      descriptors.removeObjectNode();
      descriptors.setObjectNode(objectNode);
      List descriptorsList = new ArrayList();
      descriptorsList.add(descriptors);
      dbSession.processDescriptors(descriptorsList);
      dbSession.commit();
    } catch (XException ignore) {
    ignore.printStackTrace();
    throw ignore;}
      catch (NullPointerException f){
      throw new XException("Cannot read descriptor " + parentUri);
    }
    if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "addChildEntry");
  }

  /**
   * Does the same rewrite as addChildEntry, but drops every entry equal to uri and appends
   * nothing. A missing parent descriptor becomes an XException that is caught and printed below,
   * so this method does not throw it.
   */
  public void deleteChildEntry(String parentUri, String uri) {

    if (logger.isLoggable(Level.FINE)) logger.entering(LOGNAME, "deleteChildEntry", new Object[] { parentUri, uri});

    try {
      Vector children = new Vector();
      IDescriptors descriptors = dbSession.readDescriptors(parentUri);
      if (descriptors == null)
         throw (new XException ("CollectionCreator: Cannot read descriptor " + parentUri));
      Enumeration e = descriptors.getObjectNode().enumerateChildren();
      while (e.hasMoreElements()) {
        String child = (String)e.nextElement();
        // Logs each child at info level, outside the FINE check used for the entry and exit
        // traces.
        logger.info(LOGNAME, "deleteChildEntry", "Child = " + child);
        if (!uri.equals(child)) children.add(child);
      }
      SubjectNode objectNode = new SubjectNode(parentUri, children, new Vector());
      descriptors.removeObjectNode();
      descriptors.setObjectNode(objectNode);
      List descriptorsList = new ArrayList();
      descriptorsList.add(descriptors);
      dbSession.processDescriptors(descriptorsList);
      dbSession.commit();
    } catch (XException x) {
    x.printStackTrace();}

    if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "deleteChildEntry");
  }

}
