/*
 * Renders "LEAVE: className:methodName RESULT= result", e.g. "LEAVE: A:run RESULT= 42"; a null
 * result prints as "null".
 */
package com.zallador.common.instrumentation.logging;

public class LogParmsExitWithResult {
private String className;
private String methodName;
private Object result;

protected LogParmsExitWithResult(String className, String methodName, Object result)
{
  this.className  = className;
  this.methodName = methodName;
  this.result     = result;
}

public String toString()
{
	return new String(new StringBuffer().append("LEAVE: ").append(className).append(":")
	.append(methodName).append(" RESULT= ")
  .append(result).toString());
}

}
