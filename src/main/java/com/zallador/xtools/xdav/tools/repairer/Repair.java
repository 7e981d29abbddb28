/*
 * Command-line entry point that reads options through Args, resolves the server URL and the store
 * to work on, and hands both to a CheckAndRepairHandler. An empty argument list or a help option
 * prints usage and exits; a missing store selection prints a message and exits, both with status
 * 0. Only after that is the handler built, and exactly one of its two operations runs: WebDAV
 * enabling when -enableOnly is present, otherwise a check that repairs unless -checkOnly is
 * present.
 */
package com.zallador.xtools.xdav.tools.repairer;

import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.util.Args;
import com.zallador.xtools.xdav.util.repairer.CheckAndRepairHandler;

public class Repair implements XGlobals {

  private static final String URL_DEFAULT = "http://localhost:4000/taminowebdavserver";

  public static void main( String[] args ) {
    String url = null;
    Args result = new Args( args );
    String arg = null;
    String storeName = null;
    boolean checkOnly = false;
    boolean enableOnly = false;

    // Help wins over every other option, so "-store x -?" still only prints usage.
    if( ( ( args.length == 0 ) || ( result.isOptionSet( "help" ) ) || ( result.isOptionSet( "?" ) ) ) ) {
      System.out.println(
        "\nCHECK AND REPAIR TOOL\n" +
        "\nSynopsis:\n" +
        "  The Check and Repair Tool checks the consistency of the WebDAV meta\n" +
        "  information and corrects detected inconsistencies.\n" +
        "\nUsage:\n" +
        "  inodavrepair [options]\n" +
        "\nOptions:\n" +
        "  -?, -help       This help information.\n" +
        "  -url <url>      The URL of the Tamino WebDAV Server (optional; default\n" +
        "                  is \"http://localhost:4000/taminowebdavserver\")\n" +
        "                  NOTE:\n" +
        "                  If the Tamino WebDAV Server is running during check and\n" +
        "                  repair, the Check and Repair Tool will use this URL to\n" +
        "                  temporarily lock the store. Therefore, it is very \n" +
        "                  important to provide the correct URL.\n" +
        "                  For this reason, it might be safer to use the WebDAV\n" +
        "                  interface of the Check and Repair Tool instead (see\n" +
        "                  documentation).\n" +
        "  -store <store>  The name of the store to be checked/repaired.\n" +
        "  -allStores      All configured stores will be checked/repaired.\n" +
        "  -enableOnly     Only missing meta information (WebDAV enabling of\n" +
        "                  documents which already exist in Tamino) will be\n" +
        "                  checked/repaired.\n" +
        "  -checkOnly      Checks only and reports errors, no repairing is\n" +
        "                  performed."
      );
      System.exit( 0 );
    }

    if ( result.isOptionSet( "url" ) ) {
      url = result.get( "url" );

      // Args stores null for an option without a value, e.g. "-url" as the last token or followed
      // by another option, so that case also falls back to the default.
      if( url == null ) {
        url = URL_DEFAULT;
      }

    } else {
      url = URL_DEFAULT;
    }

    if( result.isOptionSet( "store" ) ) {
      // If -store has no value this stays null and is passed on as is; -store takes precedence
      // when -allStores is also present.
      storeName = result.get( "store" );

    } else if( result.isOptionSet( "allStores" ) ) {
      // With -allStores the handler receives this fixed name in place of a single store name.
      storeName = "CheckAndRepairAllStores";

    } else {
      System.out.println( "No store specified! Please indicate a single store or \"-allStores\"." );
      System.exit( 0 );
    }

    if( result.isOptionSet( "enableOnly" ) )
      enableOnly = true;

    if( result.isOptionSet( "checkOnly" ) )
      checkOnly = true;

    CheckAndRepairHandler checkAndRepairHandler = new CheckAndRepairHandler( url );

    // -enableOnly takes priority, so -checkOnly is ignored whenever both are given.
    if( enableOnly )
      checkAndRepairHandler.webDavEnabler( storeName, false );
     else {
      int handling = 0;

      checkAndRepairHandler.check( storeName, handling, checkOnly );
    }
  }
}
