/*
 * Implements Logger on top of a log4j Category, gated by one process-wide on/off switch. The
 * switch (loggingOn) and whether it has been decided (logStatusKnown) are static and shared by
 * every instance. readLogStatus fills them from the com.zallador.LoggingOn system property the
 * first time, and setSwitchLogging, reached through LogControl, overrides them at any time.
 * isLoggable checks the switch before the category's priority, but the append methods do not check
 * the switch, so callers guard them with isLoggable. Most messages are handed to log4j as LogParms
 * objects, whose toString builds the text only if log4j renders the event.
 */
package com.zallador.common.instrumentation.logging;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * The Log4jLogger class provides a simplified interface to the Log4j Logger.
 *
 * <p>There are two parameters that affect the behavior of the logger.
 *
 * <p>Firstly the log4j configuration determines the categories and appenders that
 * configure the logging output.
 *
 * <p>Secondly the logging switch determines if logging is enabled. It is read from
 * the system property com.zallador.LoggingOn or set through the
 * com.zallador.common.instrumentation.logging.LogControl class.
 *
 * <p>Note that :
 * <ul>
 * <li>the log control parameter overrides any category or appender values</li>
 * <li>logging is disabled by default.</li>
 * <li>logging can be enabled programatically using LogControl class.</li>
 * </ul>
 *
 */

public class Log4jLogger implements Logger
{
  private static final String LOG_NAME = "com.zallador.common.instrumentation.logging.Log4jLogger";
  /**
   * Internal category for this class's own trace messages; its output depends only on log4j
   * configuration, not on the loggingOn switch.
   */
  private static Category log =  Category.getInstance(LOG_NAME);
  /**
   * One category per logger; log4j returns the same Category for the same name, so loggers with
   * equal names share one priority.
   */
  protected Category cat;
  /**
   * Only whether it is zero matters: the first getLogger reads the system property and later calls
   * skip it. It counts created loggers and is never decremented.
   */
  protected static int useCount = 0;

  /**
   * Read as a Boolean by readLogStatus; any value other than "true", in any case, leaves logging
   * off.
   */
  private static final String LOG_SWITCH_NAME = "com.zallador.LoggingOn";
  public static final String RESOURCE_BUNDLE_NAME = "log4j";


 /** Indicates whether status of logging has been initialised.
   *  False if status undefined (either not set programmatically or obtained from the system property).
   */

  private static boolean logStatusKnown = false;

  /**
   * Becomes true once the switch has a value, whether from the property or from LogControl.
   */
  private static void setLogStatusKnown(boolean val)
  {

    log.debug("Set LogStatusKnown = "+val );
    logStatusKnown = val;
  }


  private static boolean isLogStatusKnown()
  {
    return logStatusKnown;
  }


  /**
   *  Indicates whether logging is switched on or off.
   *
   */

 private static boolean loggingOn = false;

 /**
  *  Sets up the status of the logging switch, e.g. from the value of the system property.
  * Calling this method determines that the log ON/OFF state has been defined.
  *
 */

  protected static void setSwitchLogging(boolean val)
  {
    // Also marks the status as known, so a later readLogStatus never replaces a value set through
    // LogControl with the property value.
    log.debug("Set Switch Logging = "+val );
    loggingOn = val;
    setLogStatusKnown(true);
  }


/**
 *  Returns true if logging is switched on, false otherwise.
 *
 */

 protected static boolean  isLoggingOn()
 {
  // Reads the property first if nothing has set the switch yet, so LogControl.isLoggingOn reports
  // the property value even before any logger exists.
  readLogStatus();
  return loggingOn;
 }


/**
 * Creates a new Log4jLogger with the specified category.
 * @param   name    the logging category name
 */

 protected Log4jLogger (String name)
 {
   // Does not touch the switch; getLogger reads it before building an instance.
   cat = Category.getInstance(name);
 }


/**
 * Static method used build a new Log4jLogger.
 *
 * Reads the logging switch status from the system property if not already done.
 *
 * The created logger has a logging level set to the currently established log4j default.
 *
 * To override this and set the logging level, use the setLevel method.
 *
 * @param   name    the logging category name
 */

 public static Log4jLogger getLogger(String name)
 {
   log.debug("ENTER: "+LOG_NAME+":getLogger name = "+ name);
   // If the first read fails with a SecurityException, later getLogger calls do not retry it, but
   // isLoggingOn still does.
   if (useCount == 0) readLogStatus();
   useCount++;
   log.debug("LEAVE: "+LOG_NAME+":getLogger");
   return new Log4jLogger(name);
 }

 /**
  * Has no effect once the status is known, whether it was read earlier or set through LogControl.
  */
 private static void readLogStatus()
 {
   log.debug("ENTER: "+LOG_NAME+":readLogStatus");
   // The if has no braces and governs the whole try statement below.
   if (!isLogStatusKnown() )
    // if logging status has not been set, attempt to get it from the system property.
    try {
          // new Boolean(String) is true only for "true", ignoring case, so an unset property
          // (null) gives false.
          Boolean logStatus = new Boolean(System.getProperty(LOG_SWITCH_NAME));
          setLogStatusKnown(true);
          setSwitchLogging(logStatus.booleanValue());
         }
      catch (SecurityException e) {  // the property cannot be read; the status stays unknown

          // The status stays unknown, so the next isLoggingOn call tries the property again;
          // meanwhile loggingOn keeps its previous value, false unless it was set.
          setLogStatusKnown(false);
          log.warn(LOG_NAME+":readLogStatus: SecurityException occurred by trying to get the System property "+LOG_SWITCH_NAME);

  }

  log.debug("LEAVE: "+LOG_NAME+":readLogStatus");

 }


/**
 * Returns true if the specified level is currently loggable to this Logger,
 * false otherwise.
 */
  public boolean isLoggable(int level)
  {
   // The switch is read as it stands, without readLogStatus. Because getLogger has already read
   // it, an unset property makes this false for every level, SEVERE included.
   if (!loggingOn) return false;
   // Priority.toPriority turns the Level int back into a Priority; an int that matches no priority
   // is treated as DEBUG.
   return cat.isEnabledFor(Priority.toPriority(level));
  }



/**
 * Sets the level for this logger.
 * @param level  the logging level.
 */
  public void setLevel(int level)
  {
   // Changes the shared category, so every logger with the same name gets the new priority.
   cat.setPriority(Priority.toPriority(level));
  }


/**
 * Appends an "ENTER class:method" message..
 * @param   className      the calling class
 * @param   methodName     the calling method
 */

  public void entering(String className, String methodName)
  {
   // Entry and exit messages go out at DEBUG, the priority FINE maps to, so isLoggable(Level.FINE)
   // is the matching guard.
   cat.debug(new LogParmsEnter(className, methodName));
  }

/**
 * Appends an "ENTER class:method" message with an array of params.
 * @param   className      the calling class
 * @param   methodName     the calling method
 * @param   params   the input arguments
 */

  public void entering(String className, String methodName, Object [] params)
  {
   // Rendered as "ENTER: class:method ( p1, p2 ) "; params must not be null, because
   // LogParmsObjArray reads its length.
   cat.debug(new LogParmsEnterWithParams(className, methodName, params));
  }

/**
 * Appends a "LEAVE class:method" message.
 * @param   className      the calling class
 * @param   methodName     the calling method
 */

  public void exiting(String className, String methodName)
  {
   cat.debug(new LogParmsExit(className ,methodName));
  }

/**
 * Appends a "LEAVE class:method" message with result object.
 * @param   className      the calling class
 * @param   methodName     the calling method
 * @param   result         the method result
 */

  public void exiting(String className, String methodName, Object result)
  {
   // The result goes through StringBuffer.append, so a null result prints as "null".
   cat.debug(new LogParmsExitWithResult(className ,methodName, result));
  }


 /**
  * Appends a String at FINE logging level.
  * @param   message     the string to be logged at level FINE
  */

  public void fine (String message)
  {
   // Plain strings go to log4j as they are, without a wrapper object.
   cat.debug(message);
  }

/**
  * Appends a message at FINE logging level.
  * The string and the passed object array parms are converted to a string and appended
  * @param   message     the string literal to be logged at level FINE
  * @param   params      the array of objects to be appended to the string literal
  */
  public void fine (String message, Object[] params)
  {
   // Unlike the other overloads that take params, the text is built at once and has no " PARAMS:"
   // label: ("x", {1, 2}) logs "x1, 2". The array must not be null.
   cat.debug(new StringBuffer().append(message).append(new LogParmsObjArray(params).toString()).toString());
  }


/**
 * Appends "class:method - message" message at level FINE.
 * @param  className  class containing the message
 * @param  methodName method containing the message
 * @param  message    text message to be logged
 */

  public void fine (String className, String methodName, String message )
  {
	  cat.debug(new LogParmsClassMethodMessage(className, methodName, message));
  }

/**
 * Appends "class:method - message" message at level FINE.
 * Method params are converted to text and appended to message.
 * @param  className  class containing the message
 * @param  methodName method containing the message
 * @param  message    text message to be logged
 * @param  params     array of parameter additional text description
 */

  public void fine (String className, String methodName, String message, Object[] params )
  {
   // Rendered as "class:method - message PARAMS:" followed by the comma-separated params.
   cat.debug(new LogParmsClassMethodMessageParams(className, methodName, message, params));
  }


 /**
  * Appends a String at INFO logging level.
  * @param   message     the string to be logged at level INFO
  */

  public void info (String message)
  {
   cat.info(message);
  }

/**
  * Appends a message at INFO logging level.
  * The string and the passed object array parms are converted to a string and appended
  * @param   message     the string literal to be logged at level INFO
  * @param   params      the array of objects to be appended to the string literal
  */
  public void info (String message, Object[] params)
  {
   // ("load", {"a", null}) logs "load PARAMS:a, null" when rendered.
   cat.info(new LogParmsMessageParams(message, params));
  }


/**
 * Appends "class:method - message" message at level INFO.
 * @param  className  class containing the message
 * @param  methodName method containing the message
 * @param  message    text message to be logged
 */

  public void info (String className, String methodName, String message )
  {
   cat.info(new LogParmsClassMethodMessage(className, methodName, message));
  }

/**
 * Appends "class:method - message" message at level INFO.
 * @param  className  class containing the message
 * @param  methodName method containing the message
 * @param  message    text message to be logged
 * @param  params     array of parameter additional text description
 */

  public void info (String className, String methodName, String message, Object[] params )
  {
   cat.info(new LogParmsClassMethodMessageParams(className, methodName, message, params));
  }


/**
 * Logs a message with an associated Throwable at the
 * specified Level.
 * @param level the level of this message
 * @param className the name of the calling Class
 * @param methodName the name of the calling method
 * @param message the message text
 * @param thrown the Throwable associated with the log message.
 */
  public void log(int level, String className, String methodName, String message, Throwable thrown)
  {
   // The Throwable is attached to the event as log4j throwable information rather than joined into
   // the message text.
   cat.log(Priority.toPriority(level), new LogParmsClassMethodMessage(className, methodName, message), thrown);
  }

/**
 * Logs a message with an associated Throwable at the
 * specified Level.
 * @param level the level of this message.
 * @param message the message text
 * @param thrown the Throwable associated with the log message.
 */
  public void log(int level, String message, Throwable thrown)
  {

   // The level int goes through the same Priority.toPriority conversion as in isLoggable.
   cat.log(Priority.toPriority(level), message, thrown);
  }

 /**
  * Appends a String at SEVERE logging level.
  * @param   message     the string to be logged at level SEVERE
  */

  public void severe (String message)
  {
   // The severe methods log at log4j ERROR, which matches Level.SEVERE.
   cat.error(message);
  }

/**
  * Appends a message at SEVERE logging level.
  * The string and the passed object array parms are converted to a string and appended
  * @param   message     the string literal to be logged at level SEVERE
  * @param   params      the array of objects to be appended to the string literal
  */
  public void severe (String message, Object[] params)
  {
   cat.error(new LogParmsMessageParams(message, params));
  }


/**
 * Appends "class:method - message" message at level SEVERE.
 * @param  className  class containing the message
 * @param  methodName method containing the message
 * @param  message    text message to be logged
 */

  public void severe (String className, String methodName, String message )
  {
   cat.error(new LogParmsClassMethodMessage(className, methodName, message));
  }

/**
 * Appends "class:method - message" message at level SEVERE.
 * Method params are converted to text and appended to message.
 * @param  className  class containing the message
 * @param  methodName method containing the message
 * @param  message    text message to be logged
 * @param  params     array of parameter additional text description
 */

  public void severe (String className, String methodName, String message, Object[] params )
  {
   cat.error(new LogParmsClassMethodMessageParams(className, methodName, message, params));
  }

/**
 * Appends a message at level FINE describing an exception that is being thrown.
 * @param   className      the calling class
 * @param   methodName     the calling method
 * @param   thrown          Throwable that is being thrown.
 */

  public void throwing (String className, String methodName, Throwable thrown)
  {
   // Logs at DEBUG with the fixed text "THROW" and the Throwable attached; it does not throw
   // anything itself.
   cat.debug(new LogParmsClassMethodMessage(className, methodName, "THROW"), thrown);
  }

 /**
  * Appends a String at WARN logging level.
  * @param   message     the string to be logged at level WARN
  */

  public void warning (String message)
  {
   // The warning methods log at log4j WARN, which matches Level.WARNING.
   cat.warn(message);
  }

/**
  * Appends a message at WARN logging level.
  * The string and the passed object array parms are converted to a string and appended
  * @param   message     the string literal to be logged at level WARN
  * @param   params      the array of objects to be appended to the string literal
  */
  public void warning (String message, Object[] params)
  {
   cat.warn(new LogParmsMessageParams(message, params));
  }


/**
 * Appends "class:method - message" message at level WARN.
 * @param  className  class containing the message
 * @param  methodName method containing the message
 * @param  message    text message to be logged
 */

  public void warning (String className, String methodName, String message )
  {
   cat.warn(new LogParmsClassMethodMessage(className, methodName, message));
  }

/**
 * Appends "class:method - message" message at level WARN.
 * @param  className  class containing the message
 * @param  methodName method containing the message
 * @param  message    text message to be logged
 * @param  params     array of parameter additional text description
 */

  public void warning (String className, String methodName, String message, Object[] params )
  {
   cat.warn(new LogParmsClassMethodMessageParams(className, methodName, message, params));
  }

}
