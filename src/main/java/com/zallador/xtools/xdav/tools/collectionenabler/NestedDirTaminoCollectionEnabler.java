/*
 * Command-line tool that WebDAV-enables the Tamino collection behind a store as a balanced tree of
 * nested directories, with documents only in the leaf directories. main parses its arguments with
 * the nested ArgsHandler, sets defaults for the URL and the two width limits, and overrides them
 * from -url, -store, -maxDirs and -maxFiles. The limits are written into the instance fields after
 * construction and before webdavEnableTaminoCollection. That method passes them, with the store,
 * to the nestedDirWebDavEnabler method of a new CheckAndRepairHandler, and the tree is built
 * inside that handler call.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.util.repairer.CheckAndRepairHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NestedDirTaminoCollectionEnabler extends TaminoCollectionEnabler implements XGlobals {

  private static final String LOGNAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOGNAME);

  /**
   * Maximum number of collections that are created within a parent collection.
   */
  protected int maximumCollectionsInCollection = 10;

  /**
   * Maximum number of documents that are created within one leaf collection.
   */
  protected int maximumDocumentsInLeafCollection = 100;

  /**
   * Constructs a new <code>NestedDirTaminoCollectionEnabler</code>.
   *
   * @param url            URL of the Tamino WebDAV Server
   * @param store          Tamino store to enable for WebDAV
   *
   * @exception Exception  general error occured
   *
   */
  public NestedDirTaminoCollectionEnabler(String url, String store)
    throws Exception {

    // The base constructor only stores url and store.
    super(url, store);

  }

  /**
   * Web-dav enables the Tamino collection mapped by the given store.
   *
   * @param store  Tamino store to enable for WebDAV
   */
  public void webdavEnableTaminoCollection(String store) {
    if (logger.isLoggable(Level.FINE)) logger.entering(LOGNAME, "webdavEnableTaminoCollection", new Object[] { store});
    // A new handler is created on each call from the url field and is given the current values of
    // both limit fields together with the store argument.
    new CheckAndRepairHandler(url).nestedDirWebDavEnabler(store, maximumCollectionsInCollection, maximumDocumentsInLeafCollection);
    if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "webdavEnableTaminoCollection");
  }


      /**
       * Same parser as in BasicTaminoCollectionEnabler: tokens that begin with '-' or '/' become
       * option names without that first character, and each takes the next token as its value
       * unless that token is itself an option.
       */
      static class ArgsHandler {
        private String[] args = null;
        private Map container = new HashMap(); 
        private List allowedTokens = new ArrayList();
        ArgsHandler (String[] args)
        {
          String name = null;
          String value = null;
          this.args = args;

          for (int i = 0;i < args.length; i++) 
          {
             String token = args[i]; 

             if (isOption (token))
             {
                // A trailing option gets a null value; the return only ends parsing where nothing
                // was left to read.
                if ( i + 1 >= args.length)
                {
                   name = token.substring (1);
                   container.put (name, null);
                   return;
                }
                // For "-maxDirs -store s" this branch gives maxDirs a null value, and the next
                // pass gives store the value s.
                if (isOption (args[ i + 1 ]))
                {
                   name = token.substring (1);
                   value = null;
                }
                else
                {
                   name = token.substring (1);
                   // Consumes the value so the loop does not read it as a token of its own.
                   i = i + 1;
                   value = args[ i ];
                }
                // A later occurrence of the same option replaces the earlier value; tokens that
                // are not options are stored below with null values.
                container.put (name, value);
             }
             else
                container.put (token, null);
             
          }  
        }
        String[] args(){return args;}
        /**
         * True for every parsed key, including options with null values and bare tokens that are
         * not options.
         */
        boolean isOptionSet (String expr)
        {
          return container.containsKey (expr);
        }
        /**
         * Null both when the option is missing and when it was given without a value.
         */
        String get (String option){return (String) container.get (option);}
        public String toString
        (){return String.valueOf (container);}
        private boolean isOption
        (String option)
        {
          return (option.startsWith ("-")) ||
                 (option.startsWith ("/"));
        }
     } 

    public static void main(String[] argv) {


    ArgsHandler argsHandler = new ArgsHandler (argv);

    String url = "http://localhost:4000/taminowebdavserver";
    String store = null; 

    // These defaults equal the fields' initial values, so leaving out the options leaves the
    // instance's limits unchanged.
    int maxDirs = 10;
    int maxFiles = 100;

    // A help flag or an empty argument list prints usage and exits with status 0 before any option
    // is applied.
    if (argv.length == 0 ||
        argsHandler.isOptionSet ("help") || argsHandler.isOptionSet ("?"))
    {
      System.out.println ("\nNESTED DIRECTORIES WEBDAV ENABLER TOOL\n"  +
                          "\nSynopsis:\n"  +
                          "  The Nested Directories WebDAV Enabler Tool enables Tamino collections for\n"  +
                          "  WebDAV by generating the required metadata.\n"  +
                          "  A balanced directory tree is generated. The width of the tree can be\n"  +
                          "  controlled by means of the maxDirs and maxFiles parameters. Files are\n"  +
                          "  created only in leaf directories.\n"  +
                          "  Before running this tool, a store must have been configured (in Domain.xml)\n"  +
                          "  for the Tamino collection to be enabled\n"  +
                          "\nUsage:\n"  +
                          "  inodavenable [options]\n"  +
                          "\nOptions:\n"  +
                          "  -?, -help        This help information.\n"  +
                          "  -url <url>       The URL of the Tamino WebDAV Server (optional; default\n"  +
                          "                   is \"http://localhost:4000/taminowebdavserver\")\n"  +
                          "                   NOTE:\n"  +
                          "                   If the Tamino WebDAV Server is running during enabling,\n"  +
                          "                   the Enabler Tool will use this URL to\n"  +
                          "                   temporarily lock the store. Therefore, it is very \n"  +
                          "                   important to provide the correct URL.\n"  +
                          "  -store <store>   The name of the store which maps to the Tamino collection to\n" +
                          "                   be enabled\n"  +
                          "  -maxDirs <n>     The maximum number of directories that can be created\n"  +
                          "                   within a directory (default: 10)\n" +
                          "  -maxFiles <n>    The maximum number of files that can be created within\n" +
                          "                   a directory (default: 100)\n"  +
                          "");
      System.exit (0);
    }
   




    if (argsHandler.isOptionSet ("store"))
       store =  argsHandler.get ("store");

    if (argsHandler.isOptionSet ("url"))
       url =  argsHandler.get ("url");

    // Integer.parseInt runs outside the try below, so a non-numeric value, or a flag given with no
    // value (null), throws NumberFormatException out of main.
    if (argsHandler.isOptionSet ("maxDirs"))
       maxDirs = Integer.parseInt (argsHandler.get ("maxDirs"));

    if (argsHandler.isOptionSet ("maxFiles"))
       maxFiles = Integer.parseInt (argsHandler.get ("maxFiles"));

    try {

      // The limits are set on the new instance before enabling because
      // webdavEnableTaminoCollection reads them at call time.
      NestedDirTaminoCollectionEnabler taminoCollectionEnabler = new NestedDirTaminoCollectionEnabler(url, store);
      taminoCollectionEnabler.maximumCollectionsInCollection = maxDirs;
      taminoCollectionEnabler.maximumDocumentsInLeafCollection = maxFiles;
      taminoCollectionEnabler.webdavEnableTaminoCollection(store);
    } catch (Exception e) {
      // Failures in construction or enabling only print a stack trace.
      e.printStackTrace();
    }
  }



}
