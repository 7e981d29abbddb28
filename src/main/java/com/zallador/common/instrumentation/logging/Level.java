/*
 * Integer logging levels, each the int value of a log4j Priority, so that Log4jLogger can turn
 * them back into priorities with Priority.toPriority. CONFIG, FINE, FINER, FINEST and ALL share
 * the DEBUG value, so the logger cannot tell them apart and enabling one enables all of them.
 */
package com.zallador.common.instrumentation.logging;

import org.apache.log4j.Priority;

/**
 * List of levels generally used in logging. Levels listed in descending order
 * of severity are defined below. For log4j they are mapped to:
 *
 * <ul>
 * <li>SEVERE = ERROR</li>
 * <li>WARNING = WARN</li>
 * <li>INFO = INFO</li>
 * <li>CONFIG = DEBUG</li>
 * <li>FINE = DEBUG</li>
 * <li>FINER = DEBUG</li>
 * <li>FINEST = DEBUG</li>
 * <li>ALL = DEBUG</li>
 * <li>OFF = FATAL</li>
 * </ul>
 *
 * 
 */
public class Level {

	  /**
	   * OFF is the FATAL value, so a logger set to OFF still passes FATAL events.
	   */
	  public static final int OFF     = Priority.FATAL.toInt();

	  // SEVERE is a single event that causes application to terminate or exit. Must be investigated immediately.
	  public static final int SEVERE  = Priority.ERROR.toInt();

	  // WARNING is an event that requires the attention of an application manager but application can continue. Must be investigated immediately.
	  public static final int WARNING = Priority.WARN.toInt();

	  // INFO is an event that occurs normally.
	  public static final int INFO    = Priority.INFO.toInt();

	  // CONFIG is a message related to configuration or setup.
	  public static final int CONFIG  = Priority.DEBUG.toInt();

	  // FINE is step in algorithm, or single step through operation.
	  public static final int FINE    = Priority.DEBUG.toInt();

	  // FINER is more detailed steps in algorithm or operation.
	  public static final int FINER   = Priority.DEBUG.toInt();

	  // FINEST is smallest step in algorithm or operation.
	  public static final int FINEST  = Priority.DEBUG.toInt();

	  /**
	   * ALL equals DEBUG, so setLevel(ALL) has exactly the effect of setLevel(FINE).
	   */
	  public static final int ALL     = Priority.DEBUG.toInt();
	


}
