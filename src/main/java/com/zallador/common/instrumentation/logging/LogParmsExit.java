/*
 * Renders "LEAVE: className:methodName", e.g. "LEAVE: A:run", only when log4j formats the exiting
 * event.
 */
package com.zallador.common.instrumentation.logging;

public class LogParmsExit {
private String className;
private String methodName;

protected LogParmsExit (String className, String methodName)
{
  this.className  = className;
  this.methodName = methodName;
}

public String toString()
{
	return new String(new StringBuffer().append("LEAVE: ").append(className).append(":")
	.append(methodName).toString());

}

}
