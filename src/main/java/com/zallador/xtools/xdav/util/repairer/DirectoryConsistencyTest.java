/*
 * Checks, and in repair mode restores, that every directory and document URI stored in the Tamino
 * collection can be reached from the repository root by following stored child entries.
 * checkAndRepair loads all document and directory URIs, finds the root "/"+store and passes both
 * lists to the recursive testDirChildRelation, which removes every URI it reaches, so whatever is
 * left afterwards is unreachable or unreferenced. Each child is first checked by isCorrectChild
 * against its parent path. In repair mode, repairUnreachableDirs and repairLostFiles hang the
 * leftovers under the directory named by their own path, and createMissingParentDir creates that
 * directory first when it is not listed. All writes go through a CollectionCreator built for each
 * call.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Command to test the directory consistency
 */
public class DirectoryConsistencyTest
  extends AbstractWebDAVtest
  implements XGlobals
{
  // Get a Logger
  private static final String LOGNAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOGNAME);

  /** Generate a repair test for the Repositories content.
   * To repair the content the used Tamino collection should be Read/Write, 
   * but every other value is useful.
   *
   * @param dbSession A <code>XUtilDbSession</code> object to use the
   * <code>XUtilDbSession</code> to access the repository.
   * @param collection A <code>String</code> with the Tamino collection name.
   * @param rootDirectory A <code>String</code> with the name of the Repository.
   */
  protected DirectoryConsistencyTest(XUtilDbSession dbSession,
      String collection,
      String rootDirectory )
  {
    super(dbSession,collection,rootDirectory);
  }
  
  /**
   * Test that every file and directory found in a Repository is reachable from 
   * the root directory.
   * If the test is run in checkOnly mode, the test only check and no repairing of 
   * the Repository will take place.
   *
   * @param checkOnly A <code>boolean</code> with the true value to indicate
   * a check-only run and the false value to indicate a repair
   * @return a <code>boolean</code> with the value true if no inconsistencies 
   * in the directory tree found else false.
   */
  public boolean checkAndRepair(boolean checkOnly)
  {  
    if (logger.isLoggable(Level.FINE))
    {
      logger.entering(LOGNAME,"checkAndRepair",new Object[]{new Boolean(checkOnly)});
    }
    
    logWriter.println(1,"Directory consistency ...");
    logWriter.println(2,"Test the directory consistency.");
    
    // Set before the walk because the private helpers branch on checkOnly instead of taking the
    // mode as a parameter.
    setCheckOnly(checkOnly);
    boolean isConsistent = true;
    boolean repaired = false;
    List allDocs;
    List allDirs;
    List copyOfAllDirs = null;
    List unreachableDirs = new ArrayList();
    
    try
    {
      // read all document uris in the db 
      allDocs = dbSession.getUrisOfAllDocuments(taminoCollection);
      // read all directory uris in the db
      allDirs = dbSession.getUrisOfAllDirectories(taminoCollection);
      copyOfAllDirs = new ArrayList(allDirs);
      
      logWriter.println(3,"Number of directories found: "+allDirs.size());
      logWriter.println(3,"Number of files found: "+allDocs.size());
      
      String rootdir = "";
      // Only the entry equal to "/"+store counts as root, e.g. "/ino" when store is "ino"; rootdir
      // keeps its initial value unless the loop finds it.
      Iterator itAllDirs = allDirs.iterator();
      while (itAllDirs.hasNext())
      {
        String dir = (String)itAllDirs.next();
        if(! dir.equals("/"+store))
        {
          continue ;
        }
        rootdir = dir;
        if (logger.isLoggable(Level.INFO))
          logger.info(LOGNAME,"checkAndRepair","Root directory found = "+rootdir);
        break;
      }
      
      // if the root dir was not found in DB ..
      if(rootdir.equals(""))
      {
        if (logger.isLoggable(Level.INFO))
          logger.info(LOGNAME,"testDirectoryConsistency","Root directory not found: "+rootdir);
        
        // Without a root nothing can be walked, so the run is inconsistent in both modes and no
        // repair is tried.
        logWriter.println(7, "Fatal error: Root directory \"{0}\" not found: Cannot repair it!", "/"+store );
        isConsistent = false;
      }
      else
      {
        // test if every directory has the correct children 
        // and that every file and directory is reachable from the rootdir
        isConsistent = testDirChildRelation(rootdir,allDocs,allDirs,copyOfAllDirs); 
      
        // The walk removes only the children it visits and never its starting directory, so the
        // root is removed here; every directory still in allDirs afterwards was never reached
        // through child entries.
        allDirs.remove(rootdir);
        // there are still directories in the set "allDirs", 
        // they are unreachable from the rootdir ...
        if(!allDirs.isEmpty())
        {
          isConsistent = false;
          if (logger.isLoggable(Level.INFO))
            logger.info(LOGNAME,"checkAndRepair",allDirs.size()+" unreachable directories found");
          
          logWriter.println(3, "Unreachable directories found:" + allDirs.size());
          
          Iterator unreachableDir = allDirs.iterator();
          while(unreachableDir.hasNext())
          {
            String uri = (String) unreachableDir.next();
            logWriter.println(7, "Unreachable directory: " + uri);
          }
          if(! checkOnly)
          {
            // The leftover directories are attached to their path parents without walking the tree
            // again, so the run is then counted as consistent and repaired.
            repairUnreachableDirs(copyOfAllDirs,allDirs);
            isConsistent = true;
            repaired = true;
          }
        }

        // still some files in set "allDocs" unreferenced ?
        if(!allDocs.isEmpty())
        {
          isConsistent = false;
          if (logger.isLoggable(Level.INFO))
            logger.info(LOGNAME,"checkAndRepair",allDocs.size()+" unreferenced files found");
          
          logWriter.println(3, "Number of unreferenced files found: " +allDocs.size());
          Iterator unrefFile = allDocs.iterator();
          while(unrefFile.hasNext())
          {
            // allDocs now holds only files that no visited directory listed as a child.
            logWriter.println(7, "Unreferenced file: " + (String) unrefFile.next());
          }
          if(! checkOnly)
          {
            // Each unreferenced file is attached under the directory named by its path, which is
            // created first if missing.
            repairLostFiles(copyOfAllDirs,allDocs);
            isConsistent = true;
            repaired = true;
          }
        }
      }
    }
    catch (Exception  e)
    {
      // An exception ends the checks early and the run counts as inconsistent; the summary below
      // is still printed from it.
      isConsistent = false;
      logWriter.println(6, "Exception occurred: "+e);
    }
    
    // Four outcomes: consistent, restored after a repair, inconsistent in check mode, or not
    // repairable in repair mode.
    if(isConsistent)
    {
      if(checkOnly)
      {
        logWriter.println(4, "Directory structure is consistent.");
      }
      else
      {
        if(repaired)
        {
          logWriter.println(4, "Directory structure restored.");
        }
        else
        {
          logWriter.println(4, "Directory structure is consistent.");
        }
      }
    }
    else
    {
      if(checkOnly)
      {
        logWriter.println(4, "Directory structure is inconsistent.");
      }
      else
      {
        logWriter.println(4, "Unable to repair the Repository!");
      }
    }
    
    if (logger.isLoggable(Level.FINE))
    {
      logger.exiting(LOGNAME,"checkAndRepair",new Boolean(isConsistent));
    }
    
    return isConsistent;
  }
  
  /** 
   * Recursive method to test if every uri which could be reached from the 
   * rootdir is a member of the set "allDir" or "allDocs".
   * Remove every uri which is reachable from the set allDirs/allDocs.
   *
   * @param uri A <code>String</code> with the name of the a directory or file
   * which will be test.
   * @param allDocs A <code>List</code> object which contains all file uri
   * which are stored in the <code>XUtilDbSession</code>.
   * @param allDirs A <code>List</code> object which contains all directory uri
   * which are stored in the <code>XUtilDbSession</code>.
   * @param copyOfallDirs An additional set of all directories needed for repairing
   * a Repository.
   * @return <code>boolean</code> true value if all uri of allDirs/allDocs
   * are correct.
   */
  private boolean testDirChildRelation(String uri, List allDocs, List allDirs, List copyOfallDirs)
  {
    if (logger.isLoggable(Level.FINE))
    {
      logger.entering(LOGNAME,"testDirChildRelation",new Object[]{uri});
    }
    
    // Goes false only in check mode, when a file child of this directory or of a subdirectory is
    // not found in allDocs.
    boolean isConsistent = true;
    List theChildren = new ArrayList();
    boolean removed = false;
    
    try
    {
      logWriter.println(7,"Test directory \"{0}\"", uri);
      CollectionCreator cC = new CollectionCreator(dbSession,taminoCollection,store);         
      // Reachability follows the stored child entries of uri, not path prefixes; a URI that no
      // entry names is never visited.
      theChildren = dbSession.getChildrenOfDirectory(taminoCollection,uri);
      Iterator itChildren = theChildren.iterator();
      
      // test every child
      while (itChildren.hasNext())
      {
        String child = (String)itChildren.next();
        // child is correct
        if(isCorrectChild(child,uri,copyOfallDirs))
        {
          // A directory child is walked before it is removed from allDirs, and its result is ANDed
          // in, so one failing subtree makes this level return false too.
          if(uriIsDirectory(child))
          // it is a dir
          {
            // dive into tree and test the child
            // bool = false; if an error was found else true
            boolean bool = testDirChildRelation(child,allDocs,allDirs,copyOfallDirs);
            //isConsistent is false if there was an error !!!
            isConsistent &= bool;
            allDirs.remove(child); 
          }
          // file
          else
          {
            // remove returns false when the URI is not in allDocs, either because no such document
            // is stored or because an earlier entry already claimed it.
            removed = allDocs.remove(child);
            if(removed)
            {
              if (logger.isLoggable(Level.INFO))
                logger.info(LOGNAME,"testDirectoryToChildrenRelation","child "+child+" exists in directory "+uri);
            }
            else
            {
              if (logger.isLoggable(Level.INFO))
                logger.info(LOGNAME,"testDirectoryToChildrenRelation","child "+child+" doesn't exist in directory "+uri); 
              logWriter.println(7, "Child \"{0}\" does not exist in directory \"{1}\".", new Object[] {child, uri} );
              // do not repair
              if(checkOnly)
              {
                isConsistent = false;
              }
              // repair collection
              else
              {
                // In repair mode the dangling entry is deleted and the result for this directory
                // stays true.
                cC.deleteChildEntry(uri,child);
                logWriter.println(7, "Child entry \"{0}\" deleted.", child);
              }
            }
          }
        }
        // child is incorrect, remove it only when repairing
        else if(! checkOnly)
        {
          // An invalid child is neither walked nor removed from allDirs or allDocs, so it is
          // reported later as unreachable or unreferenced unless reached through another parent;
          // in repair mode its entry under uri is deleted.
          cC.deleteChildEntry(uri,child);
        }
      }
    }
    catch ( Exception  e)
    {
      // A failure ends the walk of this directory, which then counts as inconsistent.
      isConsistent = false;
      e.printStackTrace();
    }
    
    if (logger.isLoggable(Level.FINE))
    {
      logger.exiting(LOGNAME,"testDirChildRelation",new Boolean(isConsistent));
    }
    
    return isConsistent;
  }

  /** 
   * Test if a child belongs to its parent directory ...
   *
   * @param child A <code>String</code> with the name of the directory/file which will be tested.
   * @param parentDir A <code>String</code> with the name of the parent directory.
   * @param allDirs A <code>List</code> object which contains all directory uri
   * which are stored in the <code>XUtilDbSession</code>.
   * @return <code>boolean</code> true value if the child belongs to the
   * parent directory.
   */
  private boolean isCorrectChild(String child, String parentDir, List allDirs)
  {
    if (logger.isLoggable(Level.FINE))
    {
      logger.entering(LOGNAME,"isCorrectChild",new Object[]{child});
    }
    
    boolean isCorrect = false;
    // Requires parentDir to be exactly n characters long and to match the first n characters of
    // child, where n is the index of the child's last slash. Example: parent "/ino/a", child
    // "/ino/a/x.xml" gives n = 6 and both are "/ino/a", so the child is correct; a child with no
    // slash gives n = -1 and is not correct.
    if(child.lastIndexOf("/") == parentDir.length()
        && parentDir.regionMatches(0,child,0,child.lastIndexOf("/")) )
    {
      isCorrect = true;
      if (logger.isLoggable(Level.INFO))
        logger.info(LOGNAME,"isCorrectChild","correct child = "+child);
    }
    else
    {
      if (logger.isLoggable(Level.INFO))
        logger.info(LOGNAME,"isCorrectChild","inconsistent child = "+child+" in directory "+parentDir);
      logWriter.println(7, "Invalid child \"{0}\" found in directory \"{1}\".", new Object[] {child, parentDir} );
      //do not repair
      if(checkOnly)
      {
        isCorrect = false;
      }
      // repair collection
      else
      {
        // The parent implied by the child's own path, e.g. "/ino/b" for "/ino/b/x.xml".
        String correctParentDir = child.substring(0,child.lastIndexOf("/"));
        // The loop does not stop at a match; bool only records whether the implied parent is among
        // the listed directories.
        Iterator it = allDirs.iterator();
        boolean bool = false;
        // try to find correct parent directory
        while(it.hasNext() )
        {
          String dir = (String)it.next();
          if(dir.equals(correctParentDir))
          {
            bool = true;
          }
        }
        // correct parent was found ...
        CollectionCreator cC = new CollectionCreator(dbSession,taminoCollection,store);

        // The entry under the wrong parent is deleted whether or not the implied parent is listed;
        // the child is added there only when it is.
        cC.deleteChildEntry(parentDir,child);
        if(bool)
        {
          try
          {
            cC.addChildEntry(correctParentDir,child);
          }
          catch(XException dirNotFound)
          {
            if (logger.isLoggable(Level.SEVERE))
              logger.info(LOGNAME,"isCorrectChild","Directory not found: "+correctParentDir);
          }

          logWriter.println(7, " Uri \"{0}\" moved to directory \"{1}\".", 
              new Object[] {child, correctParentDir} );
        }
        // correct parent was NOT found ...
        else
        {
          logWriter.println(7, "Directory \"{0}\" not found.", correctParentDir);
          logWriter.println(7, "Child entry \"{0}\" deleted.", child);
        }
      }
    }
    
    if (logger.isLoggable(Level.FINE))
    {
      logger.exiting(LOGNAME,"isCorrectChild",new Boolean(isCorrect));
    }
    
    // isCorrect stays false even after a move, so the caller does not walk the child from this
    // parent.
    return isCorrect;
  }

  private boolean uriIsDirectory(String uri) throws XException
  {
    // An XException from the lookup reaches the catch in testDirChildRelation and ends the walk of
    // that directory.
    return dbSession.uriIsDirectory(taminoCollection,uri);
  }

  /**
   * Attaches each unreachable directory as a child of the part of its URI before the last slash.
   * createMissingParentDir receives that parent, so branchCreator runs only when the parent is
   * absent from allDirs. A failed add is logged, and the loop goes on with the next directory.
   */
  private void repairUnreachableDirs(List allDirs,List unreachableDirs)
  {
    if (logger.isLoggable(Level.FINE))
    {
      logger.entering(LOGNAME,"repairUnreachableDirs");
    }
    
    Iterator itUnreachableDirs = unreachableDirs.iterator();
    while (itUnreachableDirs.hasNext())
    {
      String uri = (String)itUnreachableDirs.next();
      createMissingParentDir(allDirs,uri.substring(0,uri.lastIndexOf("/")));
      
      // E.g. "/ino/a/b" is attached under "/ino/a".
      String correctParentDir = uri.substring(0,uri.lastIndexOf("/"));
      CollectionCreator cC = new CollectionCreator(dbSession,taminoCollection,store);

      try
      {
        cC.addChildEntry(correctParentDir,uri);
      }
      catch(XException dirNotFound)
      {
        if (logger.isLoggable(Level.SEVERE))
          logger.info(LOGNAME,"repairUnreachableDirs","Directory not found: "+correctParentDir);
      }
    }
    
    if (logger.isLoggable(Level.FINE))
    {
      logger.exiting(LOGNAME,"repairUnreachableDirs");
    }
  }
  
  /**
   * For each unreferenced file, makes sure the directory before its last slash exists, then adds
   * the file as that directory's child; e.g. "/ino/d/x.xml" goes under "/ino/d". A failed add is
   * logged and the loop continues.
   */
  private void repairLostFiles(List allDirs,List unrefFiles)
  {
    if (logger.isLoggable(Level.FINE))
    {
      logger.entering(LOGNAME,"repairLostFiles");
    }
    Iterator itUnrefFiles = unrefFiles.iterator();
    
    while (itUnrefFiles.hasNext())
    {
      String uri = (String)itUnrefFiles.next();
      String correctParentDir = uri.substring(0,uri.lastIndexOf("/"));
      createMissingParentDir(allDirs,correctParentDir);
      
      CollectionCreator cC = new CollectionCreator(dbSession,taminoCollection,store);
      try
      {
        cC.addChildEntry(correctParentDir,uri);
      }
      catch(XException dirNotFound)
      {
        if (logger.isLoggable(Level.SEVERE))
          logger.info(LOGNAME,"repairLostFiles","Directory not found: "+correctParentDir);
      }
    }
    
    if (logger.isLoggable(Level.FINE))
    {
      logger.exiting(LOGNAME,"repairLostFiles");
    }
  }
  
  
  /**
   * Creates the directory through branchCreator only when allDirs lacks it, then adds it to
   * allDirs in place, so later files in the same directory do not create it again; e.g. for
   * "/ino/d/a" and "/ino/d/b" only the first call creates "/ino/d".
   */
  private void createMissingParentDir(List allDirs,String correctParentDir)
  {
    if (logger.isLoggable(Level.FINE))
    {
      logger.entering(LOGNAME,"createMissingParentDir");
    }
    
    if(! allDirs.contains(correctParentDir))
    {
      CollectionCreator cC = new CollectionCreator(dbSession,taminoCollection,store);
      cC.branchCreator(correctParentDir);
      allDirs.add(correctParentDir);
    }
    
    if (logger.isLoggable(Level.FINE))
    {
      logger.exiting(LOGNAME,"createMissingParentDir");
    }
  }
}
