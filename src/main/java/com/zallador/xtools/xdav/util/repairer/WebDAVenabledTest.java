/*
 * Finds documents that are not yet WebDAV enabled and, in repair mode, creates a resource for each
 * one directly under the store, named from the schema in its content id. The list from the session
 * holds content id strings. Each one is parsed with XContentId, turned into a uri and handed to
 * ResourceCreator. checkAndRepair then writes a summary based on the mode and the outcome.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.XContentId;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;
import com.zallador.xtools.xdav.tools.collectionenabler.ResourceCreator;

import java.util.Iterator;
import java.util.List;

/** Class to test the configuration of repair the collections 
 *  which contain documents directly (top-level document).
 *
 *  @see AbstractWebDAVtest
 *  @see XGlobals
 */
public class WebDAVenabledTest extends AbstractWebDAVtest implements XGlobals
{
  // logger variables
  private final static String LOGNAME = LoggerUtil.getThisClassName ();
  private static Logger logger = LoggerFactory.getLogger (LOGNAME);

  private String url;


  /** Initialize the instance with specific Tamino url, collection and store.
   *
   *  @param url URL to the Tamino DBMS
   *  @param dbSession Tamino client
   *  @param taminoCollection Tamino collection
   *  @param store WebDAV store name
   */
  protected WebDAVenabledTest (String url, XUtilDbSession dbSession, String taminoCollection, String store)
  {
    super(dbSession, taminoCollection, store);
    this.url = url;
  }


  /** Checks if all top-level documents in the configured store are WebDAV enabled.
   *  If not, and the checkOnly parameter is false, the documents
   *  are WebDAV enabled by moving the documents into the content nodes of 
   *  the related virtual store collection.
   *
   *  @param checkOnly if true only a test is performed. If false it also repairs the repository.
   *
   *  @return True if all documents are WebDav enabled.
   */
  public boolean checkAndRepair (boolean checkOnly)
  {
    if (logger.isLoggable (Level.FINE))
      logger.entering (LOGNAME, "checkAndRepair", new Object[] { new Boolean(checkOnly) });
      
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
          Iterator it = wl.iterator ();

          // 1) get content Id des XContent document. (wl contains a List with contentIds)
          ResourceCreator rc = new ResourceCreator(dbSession, taminoCollection, store);

          // Every new resource is placed directly under "/store/", with no nesting by count.
          String baseUri = "/" + store + "/";

          // 2) create WebDAV compatible meta data/resource 
          // 3) add meta data document to Tamino
          // 4) and build the nodes for the resource
          while(it.hasNext())
          {
            String contentId = (String) it.next();
            XContentId ci = new XContentId(contentId);
            String schema = ci.getSchema();
            // Colons in the schema become underscores before it is used in the uri, e.g. schema
            // "ns:Book" gives "ns_Book", and the uri is "/" + store + "/ns_Book" followed by
            // whatever createNodeName returns for that content id.
            schema = schema.replace (':', '_');

            rc.createResource(contentId, baseUri + schema + rc.createNodeName(contentId));
            logWriter.println(7, "Document with contentId \"{0}\" WebDAV-enabled.", contentId);
          }

          // Set only after every document has been processed; an XException part way through
          // leaves success false, while the resources already created for earlier ids remain.
          success = true;
        }
      }
    }
    catch (XException e)
    {
      logWriter.println(6, "Exception occurred: " + e);
    }
    // In repair mode success always prints the "now WebDAV-enabled" message, even when the list
    // was empty and nothing was created.
    if(success)
    {
      if(checkOnly)
        logWriter.println(4, "All documents are WebDAV-enabled.");
      else
        logWriter.println(4, "Collection \"{0}\" is now WebDAV-enabled.", store);
    }
    else if(checkOnly)
      logWriter.println(4, "Repository is inconsistent!");
    else
      logWriter.println(4, "Unable to repair the Repository!");

    if (logger.isLoggable (Level.FINE))
      logger.exiting (LOGNAME, "checkAndRepair", new Boolean(success));
    return success;
  }


} // WebDAVenabledTest
