/*
 * Finds documents that are not yet WebDAV enabled and, in repair mode, creates a branch for the
 * store and has TreeCreator build a tree of collections beneath it that holds those documents,
 * bounded by the two configured limits. The single checkAndRepair call fetches the list from the
 * session and decides success. It then writes a summary whose wording depends on whether the list
 * was empty, the repair ran, or an exception occurred.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;
import com.zallador.xtools.xdav.tools.collectionenabler.CollectionCreator;
import com.zallador.xtools.xdav.tools.collectionenabler.ResourceCreator;
import com.zallador.xtools.xdav.tools.collectionenabler.TreeCreator;

import java.util.List;

/** Class to test the configuration and repair the collections 
 *  which contain documents directly (top-level document).
 *
 *  @see AbstractWebDAVtest
 *  @see XGlobals
 */
public class WebDAVenabledNestedDirTest extends AbstractWebDAVtest implements XGlobals
{
  // logger variables
  private final static String LOGNAME = LoggerUtil.getThisClassName ();
  private static Logger logger = LoggerFactory.getLogger (LOGNAME);

  private String url;
  /**
   * Both limits are passed unchanged to TreeCreator.createTree; their ranges are not checked here.
   */
  private int maximumCollectionsInCollection;
  private int maximumDocumentsInLeafCollection;

  /** Initialize the instance with specific Tamino url, collection and store.
   *
   *  @param url URL to the Tamino DBMS
   *  @param dbSession Tamino client
   *  @param taminoCollection Tamino collection
   *  @param store WebDAV store name
   */
  public WebDAVenabledNestedDirTest (String url, XUtilDbSession dbSession, String taminoCollection, String store,
    int maximumCollectionsInCollection, int maximumDocumentsInLeafCollection)
  {
    super(dbSession, taminoCollection, store);
    this.url = url;
    this.maximumCollectionsInCollection = maximumCollectionsInCollection;
    this.maximumDocumentsInLeafCollection = maximumDocumentsInLeafCollection;
  }


  /** Checks if all top-level documents in the configured store are WebDAV enabled.
   *  If not, and the checkOnly parameter is false, the documents
   *  are WebDAV enabled by moving the documents into the content nodes of 
   *  the related virtual store collection.
   *
   *  @param checkOnly if true only a test is performed. If false it also tries to repair the repository.
   *
   *  @return True if all documents are WebDAv enabled.
   */
  public boolean checkAndRepair (boolean checkOnly)
  {
    if (logger.isLoggable (Level.FINE))
      logger.entering (LOGNAME, "checkAndRepair", new Object[] { dbSession, taminoCollection, new Boolean(checkOnly) });
      
    logWriter.println(1, "WebDAV enabling ... ");
    logWriter.println(2, "Test all files to be WebDAV-enabled.");

    boolean success = false;
    List wl = null;
 
    try
    {
      wl = dbSession.getNotWebDAVenabledDocuments();
      if(wl.isEmpty()) 
      {
        success = true;

        if (logger.isLoggable (Level.INFO))
          logger.info (LOGNAME, "checkAndRepair", "All documents are WebDav enabled.");
      } 
      else 
      {
        if (logger.isLoggable (Level.INFO))
          logger.info (LOGNAME, "checkAndRepair", "Not webdav enabled document(s) found: " + wl.size());

        logWriter.println(3, "Not webdav enabled document(s) found: " + wl.size());

        // In check-only mode a non-empty list leaves success false, which is reported as an
        // inconsistent repository.
        if(!checkOnly)
        {
           // 1) create branch for the virtual store
          CollectionCreator cc = new CollectionCreator(dbSession, taminoCollection, store);
          // The "/store" branch is created first so that the tree built in the next step has a
          // parent to hang under.
          cc.branchCreator("/" + store);

          // 2) create tree in virtual store.
          TreeCreator.createTree("/" + store, wl, maximumCollectionsInCollection, cc, new ResourceCreator(dbSession, taminoCollection, store), maximumDocumentsInLeafCollection);

          // Set only after the whole tree is built; an XException from either step skips it and is
          // written to the log at level 6.
          success = true;
        }
      }
    }
    catch (XException e)
    {
      logWriter.println(6, "Exception occurred: " + e);
    }
    // The empty list is tested first, so check-only and repair modes print the same all-enabled
    // message; wl is null only when fetching the list threw, and that case falls through to the
    // failure messages.
    if(wl != null && wl.isEmpty())
      logWriter.println(4, "All documents are WebDAV-enabled.");
    else if(success)
      logWriter.println(4, "Collection \"{0}\" is now WebDAV-enabled.", store);
    else if (checkOnly)
      logWriter.println(4, "Repository is inconsistent!");
    else
      logWriter.println(4, "Unable to repair the Repository!");

    if (logger.isLoggable (Level.FINE))
      logger.exiting (LOGNAME, "checkAndRepair", new Boolean(success));
    return success;
  }


} // WebDAVenabledNestedDirTest
