/*
 * Command-line tool that WebDAV-enables the Tamino collection behind one store by handing the
 * store name to the webDavEnabler method of a CheckAndRepairHandler. main parses its arguments
 * with the nested ArgsHandler. It prints usage and exits when there are no arguments or a help
 * flag is given, and otherwise takes the store and server URL from the parsed options. It then
 * builds the enabler with that URL and store and calls webdavEnableTaminoCollection, which creates
 * the handler from the URL kept by the base class. Any exception from construction or enabling is
 * printed, and main then returns normally.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.util.repairer.CheckAndRepairHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>BasicTaminoCollectionEnabler</code> implements a Tamino collection
 *  enabler that generates a directory for each Tamino schema.<br>
 * <i> /collection-id/Document_1 ...
 * </i><br><br>
 */
public class BasicTaminoCollectionEnabler extends TaminoCollectionEnabler implements XGlobals {

  /**
   * Constructs a new <code>BasicTaminoCollectionEnabler</code>.
   *
   * @param url            URL of the Tamino WebDAV Server
   * @param store          Tamino store to enable for WebDAV
   *
   * @exception Exception  general error occured
   *
   */
  public BasicTaminoCollectionEnabler(String url, String store)
    throws Exception {

    // The base constructor only records url and store; it opens no connection.
    super(url, store);

  }

  /**
   * Web-dav enables the Tamino collection mapped by the given store.
   *
   * @param store  Tamino store to enable for WebDAV
   */
  public void webdavEnableTaminoCollection(String store) {

    // A new handler is built from the url field on every call, and the store argument, not the
    // store field, picks the collection that is enabled.
    new CheckAndRepairHandler(url).webDavEnabler(store, false);

  }


      /**
       * Parses the raw argument array once, in the constructor, into a map from option name to
       * value; later calls only read that map.
       */
      static class ArgsHandler {
        private String[] args = null;
        private Map container = new HashMap(); 
        private List allowedTokens = new ArrayList();
        /**
         * Tokens that start with '-' or '/' are options named by the rest of the token, and an
         * option takes the next token as its value only when that token is not itself an option.
         * For example, "-store s1 -url /x -help" gives store=s1, url=null, x=null and help=null. A
         * repeated option keeps its last value.
         */
        ArgsHandler (String[] args)
        {
          String name = null;
          String value = null;
          this.args = args;

          for (int i = 0;i < args.length; i++) 
          {
             String token = args[i]; 

             // Tokens that are not options fall to the else branch and are stored as keys with a
             // null value, so isOptionSet also reports bare words.
             if (isOption (token))
             {
                // An option in last place gets a null value; returning here ends parsing where
                // nothing is left to read anyway.
                if ( i + 1 >= args.length)
                {
                   name = token.substring (1);
                   container.put (name, null);
                   return;
                }
                if (isOption (args[ i + 1 ]))
                {
                   name = token.substring (1);
                   value = null;
                }
                else
                {
                   name = token.substring (1);
                   // Skips the consumed value so the loop does not parse it again as a token.
                   i = i + 1;
                   value = args[ i ];
                }
                container.put (name, value);
             }
             else
                container.put (token, null);
             
          }  
        }
        String[] args(){return args;}
        /**
         * True for any parsed key, even one with a null value, so a flag given without its value
         * still counts as set.
         */
        boolean isOptionSet (String expr)
        {
          return container.containsKey (expr);
        }
        /**
         * Returns null both for an option that is absent and for one given without a value.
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

    // Default server URL, replaced only when -url is given.
    String url = "http://localhost:4000/taminowebdavserver";
    String store = null; 


    // A help flag or an empty argument list ends the run here with status 0, before any other
    // option is read.
    if (argv.length == 0 ||
        argsHandler.isOptionSet ("help") || argsHandler.isOptionSet ("?"))
    {
      System.out.println ("\nBASIC WEBDAV ENABLER TOOL\n"  +
                          "\nSynopsis:\n"  +
                          "  The Basic WebDAV Enabler Tool enables Tamino collections for WebDAV by\n"  +
                          "  generating the required metadata.\n"  +
                          "  A directory is generated for each Tamino schema.\n"  +
                          "  Before running this tool, a store must have been configured (in Domain.xml)\n"  +
                          "  for the Tamino collection to be enabled\n"  +
                          "\nUsage:\n"  +
                          "  XBasicEnabler [options]\n"  +
                          "\nOptions:\n"  +
                          "  -?, -help        this help information\n"  +
                          "  -url <url>       URL of the Tamino WebDAV Server (optional, default is\n"  +
                          "                   \"http://localhost:4000/taminowebdavserver\")\n"  +
                          "                   NOTE:\n"  +
                          "                   If the Tamino WebDAV Server will be up during enabling,\n"  +
                          "                   the Enabler Tool will use this URL to\n"  +
                          "                   temporary lock the store. Therefore, it is highly \n"  +
                          "                   important to provide here the correct URL.\n"  +
                          "  -store <store>   the name of the store which maps to the Tamino collection\n" +
                          "                   to enable\n"  +
                          "");
      System.exit (0);
    }
   




    // store stays null when -store is absent and is passed on unchanged.
    if (argsHandler.isOptionSet ("store"))
       store =  argsHandler.get ("store");

    // If -url is given without a value, get returns null and url becomes null.
    if (argsHandler.isOptionSet ("url"))
       url =  argsHandler.get ("url");


    try {

      // The same store string goes to the constructor and to the enabling call.
      new BasicTaminoCollectionEnabler(url, store).webdavEnableTaminoCollection(store);
    } catch (Exception e) {
      // Errors only produce a stack trace, and main still returns normally.
      e.printStackTrace();
    }
  }



}
