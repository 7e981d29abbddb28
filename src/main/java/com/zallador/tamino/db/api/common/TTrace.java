/*
 * Sends trace messages to the logger named TaminoAPI.Trace at INFO level, checking isLoggable
 * first so that disabled tracing skips the message work. Logging as a whole is switched on and off
 * through LogControl, and hasActiveTrace reports that same switch. traceStackTrace logs the
 * current call stack as text. The nested TConverter renders byte buffers as printable text for
 * traces.
 */
package com.zallador.tamino.db.api.common;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.LogControl;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TTrace {
  public static final void trace(String msg) {
    if (logger.isLoggable(Level.INFO))
      logger.info(msg);
  }

  public static final void trace(Object obj, String msg) {
    // The message is tagged with the class name of obj, so obj must not be null when INFO logging
    // is enabled.
    if (logger.isLoggable(Level.INFO))
      logger.info(obj.getClass().getName(), "", msg);
  }

  public static final void traceStackTrace(String msg) {
    if (logger.isLoggable(Level.INFO)) {
      // The exception is never thrown; it only captures the current stack, which printStackTrace
      // then writes into the string writer.
      Throwable stacktrace = new Exception("Stacktrace");
      stacktrace.fillInStackTrace();

      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      stacktrace.printStackTrace(printWriter);

      logger.info(msg + ":" + System.getProperty("line.separator") + stringWriter.toString());
    }
  }

  public static final void setActiveTrace(boolean rc) {
    if (rc)
      LogControl.switchLoggingOn();
    else
      LogControl.switchLoggingOff();
  }

  public static final boolean hasActiveTrace() {
    return LogControl.isLoggingOn();
  }

  private static Logger logger = LoggerFactory.getLogger("TaminoAPI.Trace");

  public static class TConverter {
    public static String toString(byte[] buffer) {
      return toString(buffer, buffer.length);
    }

    public static String toString(byte[] buffer, int len) {
      StringBuffer stringBuffer = new StringBuffer(len);
      // Bytes below 0x20 are written as \x plus unpadded hex. Java bytes are signed, so every byte
      // from 0x80 up is also written this way: 0x0A becomes \xa and 0xC3 becomes \xc3. len must
      // not exceed buffer.length.
      for (int i = 0; i < len; i++)
        if (buffer[i] >= 0x20)
          stringBuffer.append((char) buffer[i]);
        else
          stringBuffer.append("\\x" + Integer.toHexString(buffer[i] & 0xff));
      return stringBuffer.toString();
    }
  }
}
