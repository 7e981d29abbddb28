/*
 * Stack-trace helpers. getStackTrace prints a Throwable into a String. getThisClassName uses that
 * text to find the class of its caller: it takes the third line of a fresh trace, then strips the
 * "at" prefix, the source position and the method name.
 */
package com.zallador.common.instrumentation.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LoggerUtil
{
  /**
   * Returns a String with the stacktrace from the specified Throwable.
   */
  public static String getStackTrace(Throwable ex)
  {
    StringWriter writer = new StringWriter();
    // The text starts with the Throwable's own line, followed by one "at" line per stack frame,
    // innermost first.
    ex.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  
  // Line terminator
  public static final String LINE_TERMINATOR = (String) System.getProperties()
      .get("line.separator");

  /**
   * Returns the name of the class that called this method, taken from the
   * stack trace of a new Throwable.
   */
  public static String getThisClassName()
  {
    String result = new String();
    final String stackTrace = getStackTrace(new Throwable());

    // Falls back to "\n" when line.separator is not set.
    String lineTerm = (LINE_TERMINATOR == null) ? "\n" : LINE_TERMINATOR;
    // The first line is the text "java.lang.Throwable"
    // The second line is the frame of this method
    // The third line is the frame of the caller, e.g. "at Product.<init>(Class:Probe)"
    // So we choose the 3rd line
    // If there are no more lines, the rest of the text is used.
    int offset = 0;
    // line takes the values -2, -1 and 0: the first two lines are skipped, and only the third, the
    // caller's frame, is kept.
    for (int line = -2; line < 1; line++)
    {
      // The offset then moves two characters past each terminator, which passes "\r\n", or "\n"
      // plus the tab that opens each frame line; trim drops whatever remains.
      int eol = stackTrace.indexOf(lineTerm, offset);
      if (eol < 0)
      { // no more lines
        offset = stackTrace.length();
        eol = offset;
      }
      if (line >= 0)
      { // ok - the line to use
        // Substring. Exclude eol char.
        result = stackTrace.substring(offset, eol).trim();
      }
      // Skip past the line terminator.
      offset = eol + 2;
    }
    // Now we have a line like "at Product.<init>(Class:Probe)"
    // Strip "at", the method name and the source position to get the name of the class.
    result = result.substring(2).trim();
    // Example: "at com.x.Foo.bar(Foo.java:10)" becomes "com.x.Foo.bar(Foo.java:10)", then
    // "com.x.Foo.bar", and finally "com.x.Foo".
    final int bracket = result.indexOf("(");
    result = result.substring(0, bracket);
    return result.substring(0,result.lastIndexOf("."));
  }
}
