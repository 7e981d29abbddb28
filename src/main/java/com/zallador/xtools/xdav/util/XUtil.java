/*
 * Static string helpers for case-insensitive prefix and suffix tests, for splitting a file name at
 * its last dot and for splitting a URL path at slashes. The methods share no state and do not call
 * each other, and each works only on its arguments. A null argument makes each method throw
 * NullPointerException when the first method is called on it.
 */
package com.zallador.xtools.xdav.util;

import com.zallador.xtools.xdav.common.XGlobals;

import java.util.StringTokenizer;

/**
 * Provides utility methods which are commonly used.
 *
 * All methods in this class are static so that no instance
 * of this class must be instantiated.
 *
 */
public class XUtil implements XGlobals {

  /** 
   * Tests whether the beginning of the default string representation
   * of <code>this</code> String object matches the specified string.
   * The matching process ignores identity of letters regardless of 
   * their case.
   *
   * <p>Returns true if and only if the prefix, when treated as a 
   * sequence of chars, is identical to a prefix of the character 
   * sequence represented by this String.
   *
   * <p>This is similar to <code>String.startsWith</code>, except
   * that case is not relevant here.
   * 
   * @param s String in which the search takes place.
   * @param p What we are looking for.
   * @return <code>true</code> if and only if the String represented
   *            by <code>s</code> represents a character sequence 
   *            beginning with the same sequence that is represented
   *            by <code>p</code>, ignoring case.
   */
  public static boolean startsWithIgnoreCase(String s, String p){

		int slen = s.length();
		int plen = p.length();
		// A prefix longer than s cannot match; this guard also keeps the substring bounds in
		// range.
		if(plen > slen)
			return false;
		return p.equalsIgnoreCase(s.substring(0, plen));
  }

  /** 
   * Tests whether the end of the default string representation
   * of <code>this</code> String object matches the specified string.
   * The matching process ignores identity of letters regardless of 
   * their case.
   *
   * <p>This is similar to <code>String.endsWith</code>, except
   * that case is not relevant here.
   * 
   * @param s String in which the search takes place.
   * @param p What we are looking for.
   * @return <code>true</code> if and only if the String represented
   *            by <code>s</code> represents a character sequence 
   *            ending with the same sequence that is represented
   *            by <code>p</code>, ignoring case.
   */
  public static boolean endsWithIgnoreCase(String s, String p){

		int slen = s.length();
		int plen = p.length();
		if(plen > slen)
			return false;
		// The suffix starts at slen - plen; for "Doc.XML" and "xml" that is 7 - 3 = 4, giving
		// "XML", which matches.
		return p.equalsIgnoreCase(s.substring(slen - plen));

  }

  /** 
   * Strips characters from <code>s</code> starting at the last 
   * "."-character.
   *
   * <p>Example: stripExtension("Hallo.xml") returns "Hallo".
   * 
   * If no "."-character is found, <code>s</code> is returned.
   *
   * @param s String from which the extension is to be stripped.
   * @return s with the extension stripped.
   */
  public static String stripExtension(String s) {

      int pos1 = s.lastIndexOf('.');

      // we do not accept files with empty base names
      if (pos1 <= 0) return s;

      // "a.b.c" becomes "a.b", and a trailing dot as in "a." leaves "a".
      return s.substring(0, pos1);
  }

  /** 
   * Returns the extension of the file name.
   *
   * <p>Example: getFileExtension("Hallo.xml") returns "xml".
   * 
   * If no "."-character is to be found in <code>s</code> or
   * if this last "."-character is the first or last 
   * character in <code>s</code>, the empty String ""
   * will be returned.
   *
   * @param s String for which the file extension is retrieved.
   * @return The part of s between the last "."-character and
   *         the end of s.
   */
  public static String getFileExtension(String s){

		String fileExtension = "";

		int idx = s.lastIndexOf('.');
		// ".xml" has idx 0 and "doc." has its dot last, so both give ""; "a.tar.gz" gives "gz".
		if((idx > 0) && (idx != s.length() - 1))
			fileExtension = s.substring(idx + 1);

		return fileExtension;
  }

  /** Returns a tokenized version of a URL path.
   *
   * Example: tokenizeUri("/a/b/doc.xml") returns
   *          String[3]
   *          array { "a", "b", "doc.xml" }
   *
   * @param path Path of some resource in the repository.
   * @return An array containing one token per array element. 
   *
   */
  public static String[] tokenizeUri(String path) {

		// Empty segments are skipped, so "/a//b/" gives {"a", "b"} and "" or "/" gives an empty
		// array.
		StringTokenizer st = new StringTokenizer(path, "/");
		int n = st.countTokens();
		String[] pathArr = new String[n];

		for(int i = 0; i < n; i++){
			// Holds on each of the n passes, because n was counted from this same tokenizer.
			if (st.hasMoreTokens())
				pathArr[i] = st.nextToken();
		}
		return pathArr;
  }

}
