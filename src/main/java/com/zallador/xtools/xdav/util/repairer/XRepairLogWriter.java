/*
 * Collects the repairer's progress messages, echoes each one to standard output with a fixed
 * prefix, and, while file logging is on, builds them into an XML tree that is sent by an HTTP PUT
 * to the WebDAV server. openLogFile must run first: it stores the target store, host and port, and
 * it creates the root element with its tests, total result and total statistic sections. The
 * println overloads format the message, and a token decides where the resulting node goes. Tokens
 * for test content attach to whichever test the last TC_NEW_TEST opened. flush and closeLogFile
 * serialize the whole tree and upload it, and closeLogFile also stops further XML building.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.State;
import org.apache.commons.httpclient.methods.PutMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/** This class is responsible for writing the log information in a log-file and sending this XML-file 
* to the WebDAV server  
*
*/

public class XRepairLogWriter implements XGlobals {

  /** Properties */
    
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    /**
     * Shared by all instances; every tracing and info call below is guarded by isLoggable, so no
     * message strings are built when the level is off.
     */
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);
    
    /**
     * Prepended to every message printed to standard output, whether or not XML logging is active.
     */
    private static final String MSG_PRE_FIX = "TAMWDAVREP: ";
    protected static final String MSG_REPAIR = "Start repairing ... ";
    protected static final String MSG_TEST_OK = "Test ok!";    
    protected static final String MSG_TEST_NOT_OK = "Test fails!";
    protected static final String MSG_REPAIRER_STARTS_WITH = "Repairer starts with: ";
    protected static final String MSG_FINISHED = "Repairer finished with test result: ";
    protected static final String MSG_NO_TESTS = "Number of tests performed: ";
    protected static final String MSG_USED_TIME = "Total time needed: ";
    protected static final String MSG_START_ENABLING = "WebDAV enabling ... ";
    protected static final String MSG_DESCR_WEBDAV_ENABLED_TEST = "Test all files to be WebDAV-enabled.";
    protected static final String MSG_DOC_ENABLED = "Document with contentId \"{0}\" WebDAV-enabled.";
    protected static final String MSG_ALL_WEBDAV_ENABLED = "All Documents are WebDAV-enabled.";
    protected static final String MSG_DOCS_WEBDAV_ENABLED = "All documents are WebDAV-enabled.";
    protected static final String MSG_NO_OF_NOT_WEBDAV_ENABLED_DOCS = "Not webdav enabled document(s) found: ";
    protected static final String MSG_COLL_WEBDAV_ENABLED = "Collection \"{0}\" is now WebDAV-enabled.";    
    protected static final String MSG_START_META_DATA_TEST = "Remove unnecessary meta information ... ";
    protected static final String MSG_DESCR_META_DATA_TEST = "Find meta data information without existent content document.";        
    protected static final String MSG_NO_OF_LOST_META_DATA_FOUND = "Number of metadata object(s) found without document(s): ";    
    protected static final String MSG_DETAILS_META_DATA_DELETED = "Unnecessary meta information with ino:id {0} deleted.";
    protected static final String MSG_RESULT_NO_UNNEC_META_DATA_FOUND = "No unnecessary meta data found.";
    protected static final String MSG_RESULT_UNNEC_META_DATA_FOUND = "Unnecessary meta data found.";
    protected static final String MSG_DETAILS_UNNEC_META_DATA_FOUND = "Meta data with ino:id {0} does not point to a content document.";
    protected static final String MSG_LOST_META_DATA_DELETED = "Metadata objects without documents deleted";
    protected static final String MSG_START_UNIQUE_URI_TEST = "Unique uri ... ";
    protected static final String MSG_DESCR_UNIQUE_URI_TEST = "Find meta data information which points to the same content document.";
    protected static final String MSG_CONTENT_ID_REFERRED_MORE_THAN_ONES = "The contenId \"{0}\" is referred more than ones.";
    protected static final String MSG_INO_ID_REFERS_TO_CONTENT_ID = "Uri \"{0}\" and uri \"{1}\" refer to the same contentId \"{2}\".";
    protected static final String DUPLICATE_REFERENCE_TO_CONTENT_ID_DELETED = "Duplicate reference \"{0}\" to contentId \"{1}\" deleted.";
    protected static final String NO_OF_ALL_URIS = "Number of uri's found: ";
    protected static final String DUPLICATE_OF_URI_DELETED = "Duplicate of uri \"{0}\" deleted.";
    protected static final String MSG_URI_EXISTS_MORE_THAN_ONCE = "Uri \"{0}\" exists more than once.";
    protected static final String MSG_ALL_URIS_UNIQUE = "All Uri's are unique.";
    protected static final String MSG_DUP_URIS_DEL = "Duplicate uri's deleted.";
    protected static final String MSG_NOT_UNIQUE_URIS_FOUND = "Not unique uri's found.";
    protected static final String MSG_START_DIR_CONSISTENCY_TEST = "Directory consistency ...";
    protected static final String MSG_DESCR_DIR_CONSISTENCY_TEST = "Test the directory consistency.";
    protected static final String MSG_NO_DIR_FOUND = "Number of directories found: ";
    protected static final String MSG_NO_FILES_FOUND = "Number of files found: ";
    protected static final String MSG_ROOT_DIR_NOT_FOUND = "Fatal error: Root directory \"{0}\" not found: Cannot repair it!";
    protected static final String MSG_UNREF_DIRS_FOUND = "Unreachable directories found:";
    protected static final String MSG_UNREF_DIR = "Unreachable directory: ";
    protected static final String MSG_UNREF_FILES_FOUND = "Number of unreferenced files found: ";
    protected static final String MSG_UNREF_FILE = "Unreferenced file: ";
    protected static final String MSG_TEST_DIR = "Test directory \"{0}\"";
    protected static final String MSG_CHILD_DOES_NOT_EXIST = "Child does not exist: ";
    protected static final String MSG_CHILD_DOES_NOT_EXIST_IN_DIR = "Child \"{0}\" does not exist in directory \"{1}\".";
    protected static final String MSG_CHILD_DELETED = "Child entry \"{0}\" deleted.";
    protected static final String MSG_INVALID_CHILD_FOUND = "Invalid child \"{0}\" found in directory \"{1}\".";
    protected static final String MSG_DIR_STRUCTURE_OK = "Directory structure is consistent.";    
    protected static final String MSG_DIR_STRUCTURE_NOT_OK = "Directory structure is inconsistent.";
    protected static final String MSG_DIR_STRUCTURE_RESTORED = "Directory structure restored.";
    protected static final String MSG_DIR_NOT_FOUND = "Directory \"{0}\" not found.";
    protected static final String MSG_LOSTDIR_DELETED = "Lost directory deleted: ";
    protected static final String MSG_MOVED_TO = " Uri \"{0}\" moved to directory \"{1}\".";
    protected static final String MSG_START_TEST_CONTENT_LENGTH = "Content length check ...";
    protected static final String MSG_DESCR_TEST_CONTENT_LENGTH = "Test the correctness of the content length in meta data.";
    protected static final String MSG_NO_OF_CONTENT_IDS = "Number of content documents found: ";
    protected static final String MSG_CONTENT_LENGTH_UNEQUAL = "Documents content length ({0}) does not match with length in metaData ({1}) of uri \"{2}\".";
    protected static final String MSG_CONTENT_LENGTH_CHECK_FAILS = "Content length check fails of uri \"{0}\".";
    protected static final String MSG_CONTENT_LENGTH_OK = "All content length are correct.";        
    protected static final String MSG_CONTENT_LENGTH_NOT_OK = "Content length are not correct.";
    protected static final String MSG_CONTENT_LENGTH_CORRECTED = "Content length corrected.";    
    protected static final String NO_STORE_CONFIGURED = "No store configured in Domain.xml .";
    protected static final String MSG_EXCEPTION_OCCURRED = "Exception occurred: ";
    protected static final String MSG_TEST_INCONSISTENT = "Repository is inconsistent!";                
    protected static final String MSG_TEST_CONSISTENT = "Repository is consistent!";        
    protected static final String MSG_TEST_CONSISTENT_NO_REPAIR = "Repository is consistent. Nothing to repair!";
    protected static final String MSG_REPOSITORY_REPAIRED = "Repository successfully repaired!";
    protected static final String MSG_UNABLE_TO_REPAIR = "Unable to repair the Repository!";
    protected static final String MSG_CHECKS_FAILS = "One or more checks fails!";
    
    /** Token-Constants */
    protected static final int TC_NEW_TEST = 1;
    /**
     * Tokens passed to println(int, String) select the XML section a message lands in; any value
     * outside 1 to 8 only produces an info log entry and adds nothing to the document.
     */
    protected static final int TC_TEST_DESCRIPTION = 2;
    protected static final int TC_TEST_STATISTIC = 3;
    protected static final int TC_TEST_RESULT = 4;
    protected static final int TC_TOTAL_RESULT = 5;
    protected static final int TC_WARNING = 6;    
    protected static final int TC_TEST_DETAILS = 7;
    protected static final int TC_TOTAL_STATISTIC = 8;
    
    /**
     * Element names of the log document: repairerlog holds tests (one test per TC_NEW_TEST),
     * totalresult, totalstatistic and any warning elements.
     */
    private static final String TAG_ROOT_ELEM = "repairerlog";
    private static final String TAG_MSG_ELEM = "msg";
    private static final String TAG_ALL_TESTS = "tests";
    private static final String TAG_SINGLE_TEST = "test";
    private static final String TAG_TEST_DESCRIPTION = "description";
    private static final String TAG_TEST_STATISTIC = "statistic";
    private static final String TAG_TEST_RESULT = "result";
    private static final String TAG_TOTAL_RESULT = "totalresult";
    private static final String TAG_TOTAL_STATISTIC = "totalstatistic";
    private static final String TAG_WARNING = "warning";    
    private static final String TAG_DETAILS = "details";
    
    /**
     * Gates all XML building in println; set only by openLogFile and cleared by closeLogFile, so
     * messages outside that window reach the console only.
     */
    private boolean logToFile = false;
    private String storeName;
    private String logFileName = null;
    private PrintWriter writer;
    private FileOutputStream fos;
    private File logFile;
    /**
     * Defaults used for the PUT target until openLogFile overwrites them.
     */
    private String hostName = "localhost";
    private int port = 8080;
    private Document logDocument;
    private Element rootElem;
    private Element allTests;
    private Element totalResult;
    /**
     * Points at the test element most recently opened by TC_NEW_TEST; description, statistic,
     * result and details messages all attach here, so they must not come before the first
     * TC_NEW_TEST.
     */
    private Element currentTest;
    private Element detailsElem;
    /**
     * These flags make all statistic or details messages of one test share a single container
     * element; TC_NEW_TEST resets both.
     */
    private boolean detailsElemExists = false;    
    private Element statisticElem;        
    private boolean statisticElemExists = false;
    private Element msgElem;
    private Element totalStatistic;
      
    /**
    * Opens the logfile.
    */ 
    protected void openLogFile(String storeName, String hostName, int port) {
      
        // Each call starts a fresh document, so calling it again discards everything collected so
        // far.
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(LOGNAME, "openLogFile", new Object[]{storeName});
        }
      
        this.storeName = storeName;
        this.hostName = hostName;
        this.port = port;
        
        // Enabling is done before the tree exists, but no println can run in between on this
        // thread, so the tree is complete before it is used.
        logToFile = true;
        logDocument = new Document(new Element(TAG_ROOT_ELEM));
        rootElem = logDocument.getRootElement();
        allTests = new Element(TAG_ALL_TESTS);
        totalResult = new Element(TAG_TOTAL_RESULT);
        totalStatistic = new Element(TAG_TOTAL_STATISTIC);
        // The sections are added in a fixed order (tests, totalresult, totalstatistic), so
        // warnings appended later always follow them in the output.
        rootElem.addContent(allTests);
        rootElem.addContent(totalResult);
        rootElem.addContent(totalStatistic);
                
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(LOGNAME, "openLogFile");
        }
    }    
        
    /**
    * Closes the logfile.
    */
    protected void closeLogFile() {
      
      // Uploads the current tree first and only then turns file logging off; the document itself
      // stays in memory.
      close();
      logToFile = false;
    }

    /**
    * Writes the corresponding message with an integer value in the logfile.
    * @param token: Identifier for the structure of the logging information. 
    * @param message: String containing the message to be logged.
    * @param arg: Integer value as argument for the message.    
    */
    protected void println(int token, String message, int arg) {
      
      // Wraps the int as an Integer for MessageFormat, which formats numbers by locale, so 1234
      // may appear as "1,234" in an English locale.
      println(token, message, new Object[] {new Integer(arg)});
    }

    /**
    * Writes the corresponding message with a string value in the logfile.
    * @param token: Identifier for the structure of the logging information. 
    * @param message: String containing the message to be logged.
    * @param arg: String value as argument for the message.    
    */
    protected void println(int token, String message, String arg) {
      
      // A null arg is formatted by MessageFormat as the text "null".
      println(token, message, new Object[] {arg});
    }

    /**
    * Writes the corresponding message with objects (e.g. primitive) as arguments in the logfile.
    * @param token: Identifier for the structure of the logging information. 
    * @param message: String containing the message to be logged.
    * @param arguments: Array of objects for the argument(s). 
    */
    protected void println(int token, String message, Object[] arguments) {
      
      // Substitutes {n} placeholders; for example MSG_DIR_NOT_FOUND with "/a" gives Directory "/a"
      // not found. MessageFormat treats single quotes as escapes, so an apostrophe in a template
      // is dropped unless doubled.
      println(token, new MessageFormat(message).format(arguments));
    }

    /**
    * Writes the corresponding message in the logfile.
    * @param token: Identifier for the structure of the logging information. 
    * @param message: String containing the message to be logged.
    */
    protected void println(int token, String message) {
      
      // The console output happens for every token, including invalid ones.
      System.out.println(MSG_PRE_FIX + message);
      
      if (logToFile) {
        switch (token) {          
          
          case TC_NEW_TEST:
            // Starting a new test forgets the previous test's statistic and details containers, so
            // the next such message creates new ones under this test.
            detailsElemExists = false;
            statisticElemExists = false;
            currentTest = new Element(TAG_SINGLE_TEST);
            // The message text itself becomes the test's Name attribute and is not added as
            // element text.
            currentTest.setAttribute("Name", message);
            allTests.addContent(currentTest);            
            break;
          
          case TC_TEST_DESCRIPTION:
            Element descriptionElem = new Element(TAG_TEST_DESCRIPTION);
            descriptionElem.addContent(message);
            currentTest.addContent(descriptionElem);
            break;
          
          case TC_TEST_STATISTIC:
            // Example: NEW_TEST "A", then STATISTIC "x", then STATISTIC "y" gives test A with one
            // statistic element holding two msg children.
            if (!statisticElemExists) {
              statisticElem = new Element(TAG_TEST_STATISTIC);              
              currentTest.addContent(statisticElem);
              statisticElemExists = true;
            }  
            msgElem = new Element(TAG_MSG_ELEM);
            msgElem.addContent(message);
            statisticElem.addContent(msgElem);
            break;

          case TC_TEST_RESULT:
            Element resultElem = new Element(TAG_TEST_RESULT);
            resultElem.addContent(message);
            currentTest.addContent(resultElem);
            break;
          
          case TC_TOTAL_RESULT:
            // Appended as text directly inside totalresult, so several TC_TOTAL_RESULT messages
            // run together with no separator.
            totalResult.addContent(message);
            break;
                    
          case TC_WARNING:
              Element warningElem = new Element(TAG_WARNING);
              warningElem.addContent(message);
              // Warnings go under the root rather than the current test, so they are valid even
              // before any test is opened.
              rootElem.addContent(warningElem);
              break;            
          
          case TC_TEST_DETAILS:
              // Uses the same lazy-creation pattern as statistics, giving one details element per
              // test.
              if (!detailsElemExists) {
                detailsElem = new Element(TAG_DETAILS);
                currentTest.addContent(detailsElem);
                detailsElemExists = true;
              }  
              msgElem = new Element(TAG_MSG_ELEM);
              msgElem.addContent(message);
              detailsElem.addContent(msgElem);                  
              break;            
            
          case TC_TOTAL_STATISTIC:  
            // Total statistics are kept as separate msg children, unlike the total result text.
            msgElem = new Element(TAG_MSG_ELEM);
            msgElem.addContent(message);
            totalStatistic.addContent(msgElem);            
            break;  
            
          default:
            if(logger.isLoggable(Level.INFO)){
              logger.info(LOGNAME, "println", "Invalid token = " + token);
            }
            break;
        }            
      }
    }

    /**
    * Closes the file and sends it to the WebDAV server.
    */
    private void close() {
      
      // Closing is only an upload; no local stream is released here.
      putLogFile();
    }

    protected void flush() {
            
      // writer is checked for null before flushing; in either case the full tree is re-uploaded.
      if (writer != null) {
        writer.flush();
      }
      putLogFile();
    }
    
    /**
    * Sends the logfile to the WebDAV server.
    */
    private void putLogFile() {
      
      if (logger.isLoggable(Level.FINE)) {
        logger.entering(LOGNAME, "putLogFile");
      }          
      // The file name carries the current time to the minute, so uploads within the same minute
      // target the same resource, while a later flush or close writes a new resource beside the
      // earlier one.
      String targetPath = "/taminowebdavserver/administration/repairer/" + storeName + "/" + getLogFileName();
      if (logger.isLoggable(Level.INFO)) {
          logger.info(LOGNAME, "putLogFile", "targetPath = " + targetPath);
      }
      HttpMethodBase method = new PutMethod(targetPath);
      // Two-space indentation with newlines, the same settings XRepairModeToken uses.
      XMLOutputter outputter = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
      try {
        // The serialized document is attached with setQuery; a failure here is printed and the
        // request is still sent.
        method.setQuery(outputter.outputString(logDocument));
      } catch (Exception e) {
        e.printStackTrace();
      }
      HttpClient client = new HttpClient();
      // A new client and session are created for each upload, using the host and port stored by
      // openLogFile.
      client.startSession(hostName, port);
      State state = new State();
      client.setState(state);
      try {
        // Transport failures are printed and swallowed, so callers never learn whether the upload
        // succeeded.
        client.executeMethod(method);
      } catch (HttpException e) {
         e.printStackTrace();
      } catch (IOException ex) {
         ex.printStackTrace();
      } finally {
         try {
           client.endSession();
         } catch (IOException ex) {
           ex.printStackTrace();
         }
      }
      if (logger.isLoggable(Level.INFO)) {
        // The status is logged even when executeMethod threw, and it then reflects a request that
        // did not complete.
        logger.info(LOGNAME, "putLogFile", "PutMethod status code = " + method.getStatusCode());
        logger.info(LOGNAME, "putLogFile", "PutMethod status text = " + method.getStatusText());
      }
      if (logger.isLoggable(Level.FINE)) {
        logger.exiting(LOGNAME, "putLogFile");
      }
    }
    
    /**
    * Generates the name of the logfile.
    */
    private String getLogFileName() {
    
      String logFileName;
      logFileName = new String("Log_");
      Calendar now = Calendar.getInstance();
      // The minimum of two integer digits zero-pads single-digit parts: 5 becomes "05".
      NumberFormat nf = new DecimalFormat();
      nf.setMinimumIntegerDigits(2);      
      // Calendar months are zero-based, so the index is shifted by one; month index 2 gives 3,
      // formatted "03".
      int iMonth = now.get(Calendar.MONTH) + 1;
      int iDay = now.get(Calendar.DAY_OF_MONTH);
      // Calendar.HOUR_OF_DAY gives the hour on a 24-hour clock, so no AM/PM marker is needed.
      int iHour = now.get(Calendar.HOUR_OF_DAY);
      int iMin = now.get(Calendar.MINUTE);
      // The year is concatenated directly rather than through nf, which avoids the grouping
      // separator DecimalFormat could insert; the result has the form Log_YYYY_MM_DD_hh_mm.xml.
      logFileName += now.get(Calendar.YEAR) + "_";
      logFileName += nf.format(iMonth) + "_";
      logFileName += nf.format(iDay) + "_";
      logFileName += nf.format(iHour) + "_";
      logFileName += nf.format(iMin) + ".xml";
      return logFileName;
    }    
}
