package com.zallador.common.instrumentation.logging;

/**
 * Logger interface.
 * 
 */

public interface Logger
{
  /**
   * Returns true if the specified level is currently loggable to this Logger,
   * false otherwise.
   */
  public boolean isLoggable(int level);

  /**
   * Appends an "ENTER class:method" message.
   * 
   * @param className
   *            the calling class
   * @param methodName
   *            the calling method
   */
  public void entering(String className, String methodName);

  /**
   * Appends an "ENTER class:method" message with an array of params.
   * 
   * @param className
   *            the calling class
   * @param methodName
   *            the calling method
   * @param params
   *            the input arguments
   */
  public void entering(String className, String methodName, Object[] params);

  /**
   * Appends a "LEAVE class:method" message.
   * 
   * @param className
   *            the calling class
   * @param methodName
   *            the calling method
   */
  public void exiting(String className, String methodName);

  /**
   * Appends a "LEAVE class:method" message with result object.
   * 
   * @param className
   *            the calling class
   * @param methodName
   *            the calling method
   * @param result
   *            the method result
   */
  public void exiting(String className, String methodName, Object result);

  /**
   * Appends a String at FINE logging level.
   * 
   * @param message
   *            the string to be logged at level FINE
   */
  public void fine(String message);

  /**
   * Appends a message at FINE logging level. The string and the passed object
   * array parms are converted to a string and appended
   * 
   * @param message
   *            the string literal to be logged at level FINE
   * @param params
   *            the array of objects to be appended to the string literal
   */
  public void fine(String message, Object[] params);

  /**
   * Appends "class:method - message" message at level FINE.
   * 
   * @param className
   *            class containing the message
   * @param methodName
   *            method containing the message
   * @param message
   *            text message to be logged
   */
  public void fine(String className, String methodName, String message);

  /**
   * Appends "class:method - message" message at level FINE. Method params are
   * converted to text and appended to message.
   * 
   * @param className
   *            class containing the message
   * @param methodName
   *            method containing the message
   * @param message
   *            text message to be logged
   * @param params
   *            array of parameter additional text description
   */
  public void fine(String className, String methodName, String message, Object[] params);

  /**
   * Appends a String at INFO logging level.
   * 
   * @param message
   *            the string to be logged at level INFO
   */
  public void info(String message);

  /**
   * Appends a message at INFO logging level. The string and the passed object
   * array parms are converted to a string and appended
   * 
   * @param message
   *            the string literal to be logged at level INFO
   * @param params
   *            the array of objects to be appended to the string literal
   */
  public void info(String message, Object[] params);

  /**
   * Appends "class:method - message" message at level INFO.
   * 
   * @param className
   *            class containing the message
   * @param methodName
   *            method containing the message
   * @param message
   *            text message to be logged
   */
  public void info(String className, String methodName, String message);

  /**
   * Appends "class:method - message" message at level INFO.
   * 
   * @param className
   *            class containing the message
   * @param methodName
   *            method containing the message
   * @param message
   *            text message to be logged
   * @param params
   *            array of parameter additional text description
   */
  public void info(String className, String methodName, String message, Object[] params);

  /**
   * Logs a message with an associated Throwable at the specified Level.
   * 
   * @param level
   *            the level of this message
   * @param className
   *            the name of the calling Class
   * @param methodName
   *            the name of the calling method
   * @param message
   *            the message text
   * @param thrown
   *            the Throwable associated with the log message.
   */
  public void log(int level, String className, String methodName, String message, Throwable thrown);

  /**
   * Logs a message with an associated Throwable at the specified Level.
   * 
   * @param level
   *            the level of this message.
   * @param message
   *            the message text
   * @param thrown
   *            the Throwable associated with the log message.
   */
  public void log(int level, String message, Throwable thrown);

  /**
   * Appends a String at SEVERE logging level.
   * 
   * @param message
   *            the string to be logged at level SEVERE
   */
  public void severe(String message);

  /**
   * Appends a message at SEVERE logging level. The string and the passed object
   * array parms are converted to a string and appended
   * 
   * @param message
   *            the string literal to be logged at level SEVERE
   * @param params
   *            the array of objects to be appended to the string literal
   */
  public void severe(String message, Object[] params);

  /**
   * Appends "class:method - message" message at level SEVERE.
   * 
   * @param className
   *            class containing the message
   * @param methodName
   *            method containing the message
   * @param message
   *            text message to be logged
   */
  public void severe(String className, String methodName, String message);

  /**
   * Appends "class:method - message" message at level SEVERE. Method params are
   * converted to text and appended to message.
   * 
   * @param className
   *            class containing the message
   * @param methodName
   *            method containing the message
   * @param message
   *            text message to be logged
   * @param params
   *            array of parameter additional text description
   */
  public void severe(String className, String methodName, String message, Object[] params);

  /**
   * Appends a message at level FINE describing an exception that is being
   * thrown.
   * 
   * @param className
   *            the calling class
   * @param methodName
   *            the calling method
   * @param thrown
   *            Throwable that is being thrown.
   */
  public void throwing(String className, String methodName, Throwable thrown);

  /**
   * Appends a String at WARN logging level.
   * 
   * @param message
   *            the string to be logged at level WARN
   */
  public void warning(String message);

  /**
   * Appends a message at WARN logging level. The string and the passed object
   * array parms are converted to a string and appended
   * 
   * @param message
   *            the string literal to be logged at level WARN
   * @param params
   *            the array of objects to be appended to the string literal
   */
  public void warning(String message, Object[] params);

  /**
   * Appends "class:method - message" message at level WARN.
   * 
   * @param className
   *            class containing the message
   * @param methodName
   *            method containing the message
   * @param message
   *            text message to be logged
   */
  public void warning(String className, String methodName, String message);

  /**
   * Appends "class:method - message" message at level WARN.
   * 
   * @param className
   *            class containing the message
   * @param methodName
   *            method containing the message
   * @param message
   *            text message to be logged
   * @param params
   *            array of parameter additional text description
   */
  public void warning(String className, String methodName, String message, Object[] params);

}
