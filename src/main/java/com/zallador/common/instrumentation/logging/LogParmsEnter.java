/*
 * Renders "ENTER: className:methodName", e.g. "ENTER: A:run", only when log4j formats the entering
 * event.
 */
package com.zallador.common.instrumentation.logging;

public class LogParmsEnter {
private String className;
private String methodName;

protected LogParmsEnter (String className, String methodName)
{
  this.className  = className;
  this.methodName = methodName;
}

public String toString()
{
	return new String(new StringBuffer().append("ENTER: ").append(className).append(":")
	.append(methodName).toString());
}

}
