/*
 * Maps a null string to the empty string and passes any other string through unchanged.
 */
package com.zallador.tamino.db.api.common;

public class TString {

  public static final String stringize(String input) {
    return input == null ? "" : input;
  }
}
