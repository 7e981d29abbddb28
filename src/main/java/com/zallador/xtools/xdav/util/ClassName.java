/*
 * Splits a dot-separated name into its parts and returns the last part as the plain class name.
 */
package com.zallador.xtools.xdav.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ClassName {

  private List tokens = new ArrayList();

  public ClassName( String fullQuallifiedName ) {
    StringTokenizer st = new StringTokenizer( fullQuallifiedName, "." );

    while( st.hasMoreTokens() )
      tokens.add( st.nextToken() );
  }

  /**
   * returns the plain giving name of the class
   * Example: a.b.c.Test returns "Test".
   */
  public String getPlainName() {
    // An empty string or one made only of dots yields no tokens, hence null.
    if( tokens.isEmpty() )
      return null;

    return (String) tokens.get( ( tokens.size() - 1 ) );
  }
   }
