/*
 * Finds metadata entries whose content document can no longer be read and, in repair mode, deletes
 * them. checkAndRepair gets a map from each metadata ino:id to its content document id, calls
 * readContent on every document id and collects the ino:ids whose read throws XException. It then
 * either lists those ids or deletes their descriptors one at a time and commits once at the end.
 * The returned flag is true only when nothing broken was found or the deletions were committed.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Test for meta data objects which do not point to an existing
 * content document.
 */
public class NonExistingDocumentTest 
  extends AbstractWebDAVtest
{
  // Get a Logger
  private static final String LOGNAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOGNAME);

  /** 
   * Generate a test for meta data objects without content documents.
   * To repair the content the used Tamino collection should be Read/Write, 
   * but every other value is useful.
   *
   * @param dbSession A <code>XUtilDbSession</code> object to use the
   * <code>XUtilDbSession</code> to access the repository.
   * @param collection A <code>String</code> with the Tamino collection name.
   * @param rootDirectory A <code>String</code> with the name of the Repository.
   */
  protected NonExistingDocumentTest(XUtilDbSession dbSession,
      String collection,
      String rootDirectory )
  {
    super(dbSession,collection,rootDirectory);
  }
  
  /** 
   * Test that every meta data object information points to an existent document.
   * If the test is run in checkOnly mode, the test only check and no repairing of 
   * the Repository will take place.
   *
   * @param checkOnly A <code>boolean</code> value which indicates 
   * if the repairing of the repository is wanted or not.
   * @return <code>boolean</code> with the value true if no meta data without
   * content document remains, else false.
   */
  public boolean checkAndRepair(boolean checkOnly)
  {
    if (logger.isLoggable(Level.FINE))
    {
      logger.entering(LOGNAME,"checkAndRepair", new Object[]{new Boolean(checkOnly)});
    }
    logWriter.println(1,"Remove unnecessary meta information ... ");
    logWriter.println(2,"Find meta data information without existent content document.");
    
    List brokenInoIds = new ArrayList();
    // Starts false and is set true only when nothing broken is found or after the deletions are
    // committed; a check-only run that finds broken entries, or any XException, leaves it false.
    boolean isConsistent = false;
    Map allWebdavContentIds = null;
    
    try
    {
      // Keys are metadata ino:ids and values are content document ids, as read in the loop below.
      allWebdavContentIds = dbSession.getAllContentIds(taminoCollection);
      if (logger.isLoggable(Level.INFO))
        logger.info(LOGNAME,"checkAndRepair",allWebdavContentIds.size()+" entries found");
      
      Set entrySet = allWebdavContentIds.entrySet();
      Iterator it = entrySet.iterator();
      while (it.hasNext())
      {
        // flag to indicate an existing content document
        boolean contentExist;
        Map.Entry entry = (Map.Entry)it.next();
        String inoid = (String)entry.getKey();
        String docId = (String)entry.getValue();
        try
        {
          // Only whether the read succeeds matters; the content is not used, and any XException,
          // whatever its cause, counts as a missing document.
          dbSession.readContent(docId);
          contentExist = true;
        }
        catch (XException ce)
        {
          contentExist = false;
        }
        
        if (!contentExist)
        {
          brokenInoIds.add(inoid);
        }
      }
      
      if (logger.isLoggable(Level.INFO))
        logger.info(LOGNAME,"checkAndRepair",
                        brokenInoIds.size()+" metadata object(s) found without document(s)");
      
      // no inconsistence was found
      if (brokenInoIds.isEmpty())
      {
        isConsistent = true;
      }
      else
      {
        logWriter.println(3,
            "Number of metadata object(s) found without document(s): " +
            brokenInoIds.size());
        if(checkOnly)
        {
          // check only
          Iterator inoIds = brokenInoIds.iterator();
          // Check mode only reports each broken ino:id; nothing in the collection is changed.
          while (inoIds.hasNext())
          {
            logWriter.println(7, "Meta data with ino:id {0} does not point to a content document.",
                (String)inoIds.next());
          }
        }
        else
        {
          // repair corrupt collection:
          Iterator it2nd = brokenInoIds.iterator();
          while (it2nd.hasNext())
          {
            String metaInoId = (String)it2nd.next();
            if (logger.isLoggable(Level.INFO))
              logger.info(LOGNAME,"checkAndRepair",
                  "Remove meta data with ino:id "+metaInoId+" from collection"+taminoCollection);
            // Descriptors are removed per ino:id inside the session, and nothing is committed
            // until every id has been handled.
            dbSession.deleteDescriptors(taminoCollection,metaInoId);
            logWriter.println(7, 
                "Unnecessary meta information with ino:id {0} deleted.",
                metaInoId);
          }
          // One commit covers all deletions; if a delete or the commit throws, isConsistent stays
          // false and the end message reports that the repair failed.
          dbSession.commit();
          if (logger.isLoggable(Level.INFO))
            logger.info(LOGNAME,"checkAndRepair",
            "Metadata objects without documents deleted");
          isConsistent = true;
        }
      }
    }
    catch (XException exc)
    {
      // Exceptions are only printed; the end message below is still chosen from
      // allWebdavContentIds, brokenInoIds, checkOnly and isConsistent.
      exc.printStackTrace();
    }
    
    // write end message
    if (allWebdavContentIds == null)
      logWriter.println(4,"Unable to check the Repository!");
    else if (brokenInoIds.isEmpty())
      logWriter.println(4,"No unnecessary meta data found.");
    else if (checkOnly)
      logWriter.println(4,"Unnecessary meta data found.");
    else if (isConsistent)
      logWriter.println(4,"Metadata objects without documents deleted");
    else
      logWriter.println(4,"Unable to repair the Repository!");
    
    if (logger.isLoggable(Level.FINE))
    {
      logger.exiting(LOGNAME,"checkAndRepair",new Boolean(isConsistent));
    }
    
    return isConsistent;
  }
}
