/*
 * Turns a command-line array into a map from option name, with its leading '-' or '/' removed, to
 * the following token as its value or null. Example: "-url x -checkOnly" gives {url=x,
 * checkOnly=null}.
 */
package com.zallador.xtools.xdav.util;

import com.zallador.xtools.xdav.common.XGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Args implements XGlobals {

  /**
   * allowedTokens ( List of Strings ) optional.
   */
  private List allowedTokens = new ArrayList();
  /**
   * Keys are option names or bare tokens; a later repeat of the same name overwrites the earlier
   * value.
   */
  private Map container = new HashMap();
  private String[] args = null;

  public Args( String[] args ) {
    String TOK = null;
    String OPT = null;

    this.args = args;

    // process the arguments
    int i = 0;
    while( i < args.length ) {
      TOK = args[ i ];

      // Any token starting with '-' or '/' counts as an option, so a value such as "/tmp" is never
      // taken as the value of the option before it.
      if( isOption( TOK ) ) {
        // remove option specifier '-' or '/'
        OPT = TOK.substring( 1 );

        // an option as the last token has no value
        if( ( i + 1 ) >= args.length ) {
          container.put( OPT, null );
          return;
        }

        // If next token is also an option, then this is a flag
        if( isOption( args[ i + 1 ] ) ) {
          TOK = null;
        // otherwise get the token as its value
        } else
          TOK = args[ ++i ];
      } else {
        // A token not preceded by an option becomes a key of its own with a null value, so
        // isOptionSet("foo") is true for a bare "foo".
        OPT = TOK;
        TOK = null;
      }

      container.put( OPT, TOK );
      i++;
    }
  }


  public String[] args() {
    return args;
  }

  /** returns true if the option is set, false otherwise */
  public boolean isOptionSet( String option ) {
    // Tests key presence only, so flags stored with null count as set, while get returns null both
    // for a flag and for an absent option.
    return container.containsKey( option );
  }

  public String get( String option ) {
    return (String) container.get( option );
  }

  /** just for test */
  public static void main( String[] args ) {
    Args a = new Args( args );

    System.out.println( "-d  is: " + a.get( "d" ) );
    System.out.println( "-x set? " + a.isOptionSet( "x" ) );
  }

  public String toString() {
    return String.valueOf( container );
  }


  // returns true if token is an option
  private boolean isOption( String str ) {
    return str.startsWith( "-" ) || str.startsWith( "/" );
  }
}
