/*
 * Holds a class, method and message and renders them only in toString as "className:methodName -
 * message", e.g. "A:run - started"; null parts print as "null".
 */
package com.zallador.common.instrumentation.logging;

public class LogParmsClassMethodMessage {

private String className;
private String methodName;
private String message;


protected LogParmsClassMethodMessage(String className, String methodName, String message)
{
  this.className  = className;
  this.methodName = methodName;
  this.message    = message;
}

public String toString()
{
	return new String(new StringBuffer().append(className).append(":")
	.append(methodName).append(" - ")
  .append(message).toString());
}

}
