/*
 * Public control of the logging flag shared by all Log4jLogger instances. Both switch methods go
 * through setSwitchLogging, which also marks the status as known, so a value set here is never
 * replaced by the com.zallador.LoggingOn property. isLoggingOn reads that property first if
 * nothing has set the flag yet.
 */
package com.zallador.common.instrumentation.logging;

/**
* This class is used to switch logging on or off, whether or not the status
* has already been read from the system property com.zallador.LoggingOn.
* By calling LogControl.switchLoggingOn() the logging status is enabled.
*
*/

public class LogControl {


/**
  *  Switches the log state on whether or not it
  *  has already been set from the system property.
  *  The logStatus is set to on.
  *
 */

  public static void switchLoggingOn()
  {
   Log4jLogger.setSwitchLogging(true);
  }



/**
  *  Switches the log state off whether or not it has already been set from the system property.
  *  The logStatus is set to off.
  *
 */

  public static void switchLoggingOff()
  {
   Log4jLogger.setSwitchLogging(false);
  }


/**
  *  Returns the logging state.
  *
*/
  public static boolean isLoggingOn()
  {
   return Log4jLogger.isLoggingOn();
  }

}
