/*
 * Always builds a Log4jLogger, so the first logger created here also reads the
 * com.zallador.LoggingOn property.
 */
package com.zallador.common.instrumentation.logging;

/**
 * Factory for building the platform specific logger. The logger name parameter
 * allows different streams of information to be generated from different
 * sources.
 * 
 */
public class LoggerFactory
{
  /**
   * Creates a logger of the specified name.
   * 
   */
  public static Logger getLogger(final String name)
  {
    return Log4jLogger.getLogger(name);
  }
}
