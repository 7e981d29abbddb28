/*
 * Checks a WebDAV store for two kinds of duplication and, unless in check-only mode, removes them.
 * checkAndRepair first runs testUniqueReferenceToContentIds, which finds meta data documents (ino
 * ids) that share one content id but have different uris. It then runs testForUniqueUris, which
 * finds several ino ids sharing one uri and hands each pair to repairNotUniqueUri. Both repair
 * paths call getTheOlderInoId to pick the entry to drop by comparing last-modified stamps. The
 * checkOnly flag set at the start and the notUniqueUriRepaired flag set by uri repairs are
 * instance state read by the later steps and by the final report.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;
import com.zallador.xtools.xdav.tools.collectionenabler.CollectionCreator;
import com.zallador.xtools.xdav.tools.collectionenabler.ResourceCreator;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** NotUniqueUriTest implements a specific test for the WebDAV repository.
 *  Each document have to have a unique uri.
 *  This is checked here.
 *
 *  @see AbstractWebDAVtest 
 */
public class NotUniqueUriTest extends AbstractWebDAVtest
{
  // logger variables
  private final static String LOGNAME = LoggerUtil.getThisClassName ();
  private static Logger logger = LoggerFactory.getLogger (LOGNAME);

  /**
   * Set by repairNotUniqueUri and never reset here, so once any uri repair has run on this
   * instance, the summary in checkAndRepair says duplicates were deleted.
   */
  private boolean notUniqueUriRepaired = false;

  /** Ino id whose descriptors the last uri repair deleted in place of the first-seen entry, or null. */
  private String lastDeletedInoId = null;


  /** Initialize the instance with specific database session, collection and store.
   *
   *  @param dbSession database session
   *  @param taminoCollection collection name
   *  @param store store name
   */
  protected NotUniqueUriTest (XUtilDbSession dbSession, String taminoCollection, String store)
  {
    super (dbSession, taminoCollection, store);
  }


  /** Check if all uri's in the store are unique.
   *
   *  @param checkOnly true for only testing mode (no repair)
   *
   *  @return true for a successfull test, false if an error occured
   *  
   */
  public boolean checkAndRepair (boolean checkOnly)
  {
    if (logger.isLoggable (Level.FINE))
      logger.entering (LOGNAME, "checkAndRepair", new Object[] { new Boolean(checkOnly) });

    logWriter.println(1, "Unique uri ... ");
    logWriter.println(2, "Find meta data information which points to the same content document.");

    // Must be set before the two tests run, because both read checkOnly to decide whether to
    // repair.
    setCheckOnly(checkOnly);
    // The && short-circuits, so the uri test runs only when the content id test reports success; a
    // failed first test in check-only mode leaves uri duplicates unchecked.
    boolean success = testUniqueReferenceToContentIds() && testForUniqueUris();

    if(success)
    {
      if(checkOnly)
        logWriter.println(4, "All Uri's are unique.");
      else
      {
        // Only uri repairs set this flag; content id repairs in the first test do not, so when
        // only those ran the all-unique message is printed.
        if(notUniqueUriRepaired)
          logWriter.println(4, "Duplicate uri's deleted.");
        else
          logWriter.println(4, "All Uri's are unique.");
      }
    }
    else if(checkOnly)
      logWriter.println(4, "Not unique uri's found.");
    else
      logWriter.println(4, "Unable to repair the Repository!");

    if (logger.isLoggable (Level.FINE))
      logger.exiting (LOGNAME, "checkAndRepair", new Boolean(success));
    return success;
  }


  /** Test if the references (meta data documents) to the content are unique.
   *  if not and not in check only mode, the reference is repaired
   *
   *  @return true if successfull
   */
  public boolean testUniqueReferenceToContentIds()
  {
    if (logger.isLoggable (Level.FINE))
      logger.entering (LOGNAME, "testUniqueReferenceToContentIds");

    boolean success = true;
    // Maps each content id to the first ino id seen referring to it; every later ino id with the
    // same content id is compared against that first one.
    Map inoIdByContentId = new HashMap();
    List duplicateContentIds = new ArrayList();

    try
    {
      // get reference from meta data to the content
      Map aContentIds = dbSession.getAllContentIds(taminoCollection);

      // The map from the session is keyed by ino id with the content id as value, so one content
      // id can appear under many keys.
      int aSize = aContentIds.size();
      logWriter.println(3, "Number of content documents found: " + aSize);

      if (logger.isLoggable (Level.INFO))
        logger.info (LOGNAME, "testUniqueReferenceToContentIds", aSize + " entries found");

      if(aContentIds.size() != 0)
      {
        Set set = aContentIds.entrySet();
        Iterator it = set.iterator();

        // walk through ALL directories and collect the information
        while (it.hasNext()) 
        {
          // there is no real sequence for the urls which are in the DB

          Map.Entry entry = (Map.Entry) it.next();
          String ino1 = (String) entry.getKey(); 
          String contentId = (String) entry.getValue();

          if ( ! inoIdByContentId.containsKey(contentId) )
            inoIdByContentId.put(contentId, ino1); // new
          else
          {
            // this contentId is not unique
            // look if the uri of the meta data which refers to the contentId points in the same direction

            String uri = dbSession.getUriOfMetaDataDocument(taminoCollection, ino1);
            String ino2 = (String) inoIdByContentId.get(contentId);
            // The two uris are then compared only from their first "/" on, which drops whatever
            // precedes it, e.g. "s1/a/x.xml" and "s2/a/x.xml" both reduce to "/a/x.xml" and are
            // not treated as an error.
            String uri1 = dbSession.getUriOfMetaDataDocument(taminoCollection, ino2);

            // check without store name
            if ( !uri.substring(uri.indexOf("/")).equals(uri1.substring(uri1.indexOf("/"))) )
            {
              // this is an error for Uri and ContentId
              success = false;
              logWriter.println(7, "The contenId \"{0}\" is referred more than ones.", contentId);

              if (logger.isLoggable (Level.INFO))
                logger.info (LOGNAME, "testUniqueReferenceToContentIds", "The content id " + contentId + " is referred by " + uri + " and by " + uri1);

              logWriter.println(7, "Uri \"{0}\" and uri \"{1}\" refer to the same contentId \"{2}\".", 
                new Object[] { uri, uri1, contentId });

              if(!checkOnly)
              {
                // In repair mode the entry with the older last-modified stamp loses its
                // descriptors, and success is reset to true because the duplicate reference is
                // gone.
                String n = getTheOlderInoId(ino1, ino2);
                dbSession.deleteDescriptors(taminoCollection, n);
                // cp is the uri of whichever ino id was deleted and is used only for the log line.
                String cp = (n.equals(ino1)) ? uri : uri1; // the deleted one
                logWriter.println(7, "Duplicate reference \"{0}\" to contentId \"{1}\" deleted.", 
                  new Object[] { cp, contentId });
                success = true;
              }
            } 
          } // else
        }
      }
    }
    catch (XException e)
    {
      // The XException is printed and not rethrown; success keeps the value it had when the
      // exception occurred, and the remaining entries are not checked.
      e.printStackTrace();
    }
 
    if (logger.isLoggable (Level.FINE))
      logger.exiting (LOGNAME, "testUniqueReferenceToContentIds", new Boolean(success));
    return success;
  }


  /** Tests if all uri's in the store are unique.
   *
   * If not triggers repairing for the uri if it is requested.
   *
   *  @return true if all uri's are unique
   */
  public boolean testForUniqueUris()
  {
    if (logger.isLoggable (Level.FINE))
      logger.entering (LOGNAME, "testForUniqueUris");

    boolean success = true;
    String uri = null;
    // Maps each uri to an ino id still present with it; every later ino id with that uri is paired
    // with that one.
    Map inoIdsByUri = new HashMap();

    try
    {
      // get uri and ino id of each resource
      Map uris = dbSession.getAllUris(taminoCollection);

      int aSize = uris.size();
      logWriter.println(3, "Number of uri's found: " + aSize);

      if (logger.isLoggable (Level.INFO))
        logger.info (LOGNAME, "testForUniqueUris", aSize + " entries found");

      if(aSize != 0)
      {
        Set set = uris.entrySet();
        Iterator it = set.iterator();

        // walk through ALL uri names to test if they are unique
        while (it.hasNext()) 
        {
          // there is no real sequence for the urls which are in the DB

          Map.Entry entry = (Map.Entry) it.next();
          String ino1 = (String) entry.getKey(); 
          uri = (String) entry.getValue();

          if ( ! inoIdsByUri.containsKey(uri) )
            inoIdsByUri.put(uri, ino1); // new
          else
          {
            // this uri is not unique
            success = false;
            // Logged in both modes; in check-only mode success stays false for the rest of the
            // walk.
            logWriter.println(3, "Uri \"{0}\" exists more than once.", uri);

            if(!checkOnly)
            {
              // The mapped ino id is passed as ino2; if the repair deletes it, ino1 replaces it in
              // the map, so a third entry with the same uri is paired with a remaining one.
              String ino2 = (String) inoIdsByUri.get(uri);
              lastDeletedInoId = null;
              repairNotUniqueUri(ino1, uri, ino2);
              if (ino2.equals(lastDeletedInoId))
                inoIdsByUri.put(uri, ino1);
              // now repaired
              success = true;
            }
          }
        }
      }
    }
    catch (XException e)
    {
      // As in the content id test, the exception is printed and the walk stops with success
      // unchanged.
      e.printStackTrace();
    }

    if (logger.isLoggable (Level.FINE))
      logger.exiting (LOGNAME, "testForUniqueUris", new Boolean(success));
    return success;
  }


  /** Tries to repair a not unique uri.
   * 
   * For a directory or for identical contentId's one of the descriptors is deleted.
   * Otherwise the older descriptors are deleted and the content of the older
   * document is added again as "Duplicate_of_" resource in the same parent collection.
   *
   *  @param ino1 ino id of a document with the uri
   *  @param uri the not unique uri
   *  @param ino2 ino id of the other document with the same uri
   */
  private void repairNotUniqueUri(String ino1, String uri, String ino2)
  {
    if (logger.isLoggable (Level.FINE))
      logger.entering (LOGNAME, "repairNotUniqueUri", new Object[] { ino1, uri, ino2 });

    try
    {
      // For a directory uri the later-seen entry ino1 has its descriptors deleted and the change
      // is committed; no content is carried over.
      if(dbSession.uriIsDirectory(taminoCollection, uri))
      {
        // it is the same directory twice - delete one
        dbSession.deleteDescriptors(taminoCollection, ino1);
        dbSession.commit();
        logWriter.println(7, "Duplicate of uri \"{0}\" deleted.", uri);

      }
      else
      {
        String cid1 = dbSession.getContentIdToInoId(taminoCollection, ino1);
        String cid2 = dbSession.getContentIdToInoId(taminoCollection, ino2);
        // Identical content ids mean both entries point to the same content, so the first-seen
        // ino2 is deleted and committed.
        if(cid1.equals(cid2))
        {
          // contentId's are identical, ok - delete one
          dbSession.deleteDescriptors(taminoCollection, ino2);
          lastDeletedInoId = ino2;
          dbSession.commit();
          logWriter.println(7, "Duplicate of uri \"{0}\" deleted.", uri);
        }
        else
        {
          // two different contentId's pointing to the same uri

          // try to get the contentId of the older document
          String n = getTheOlderInoId(ino1, ino2);
          // The content id of the older entry is read before its descriptors are deleted, so that
          // content can be attached under a new uri below.
          String cid = dbSession.getContentIdToInoId(taminoCollection, n);

          // delete the older one
          dbSession.deleteDescriptors(taminoCollection, n);
          lastDeletedInoId = n;
          dbSession.commit();

          // create a new entry for this contentId in tamino

          int pos = uri.lastIndexOf("/");
          String newName = uri.substring(pos + 1);
          String newUri = uri.substring(0, pos);
          String name = "Duplicate_of_" + newName;
          String newUriName = newUri + "/" + name;
          ResourceCreator rc = new ResourceCreator (dbSession, taminoCollection, store);
          rc.createResource(cid, newUriName);

          // add the node entry to the old parent
          CollectionCreator cc = new CollectionCreator (dbSession, taminoCollection, store);
          // The parent collection gets a child entry for the new resource so that it is listed
          // under that parent.
          cc.addChildEntry(newUri, newUriName);
        }
      }
    }
    catch (XException e)
    {
      e.printStackTrace();
    }
    // Set after the try block, so it becomes true even when an exception cut the repair short.
    notUniqueUriRepaired = true;
    if (logger.isLoggable (Level.FINE))
      logger.exiting (LOGNAME, "repairNotUniqueUri");
  }


  /** Find the older of 2 document referred by meta data documents.  
   *
   *  @param ino1 ino id of a document
   *  @param ino2 ino id of 2. document
   *  @return result the ino id of the older document
   */
  private String getTheOlderInoId(String ino1, String ino2)
  {
    if (logger.isLoggable (Level.FINE))
      logger.entering (LOGNAME, "getTheOlderInoId", new Object[] { ino1, ino2 });

    String result;
    String lastModified1 = "";
    String lastModified2 = "";

    // date format
    SimpleDateFormat ds = new SimpleDateFormat ("EEE, d MMM y HH:mm:ss zzz", Locale.ENGLISH);
    ParsePosition position1 = new ParsePosition(0);
    ParsePosition position2 = new ParsePosition(0);

    try
    {
      lastModified1 = dbSession.getLastModified(taminoCollection, ino1);
      lastModified2 = dbSession.getLastModified(taminoCollection, ino2);
    }
    catch (XException e)
    {
      e.printStackTrace();
    }

    // A missing or empty stamp makes that ino id the result, with ino1 checked first; if reading
    // the stamps threw, both stay "" and ino1 is returned.
    if(lastModified1 == "" || lastModified1 == null)
      result = ino1; // use this one as result
    else if(lastModified2 == "" || lastModified2 == null)
      result = ino2;
    else
    {
      Date date1 = ds.parse(lastModified1, position1);
      Date date2 = ds.parse(lastModified2, position2);
      // A stamp that fails to parse picks its own ino id in the same way, again with ino1 checked
      // first.
      if(date1 == null)
        result = ino1;
      else if(date2 == null)
        result = ino2;
      else
      {
        // Equal dates return ino2, because before is false for equal instants.
        if(date1.before(date2))
          result = ino1;
        else
          result = ino2;
      }
    }
    if (logger.isLoggable (Level.FINE))
      logger.exiting (LOGNAME, "getTheOlderInoId", result);

    return result;
  }


} // NotUniqueUriTest
