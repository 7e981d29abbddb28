/*
 * Renders "ENTER: className:methodName ( params ) ", e.g. "ENTER: A:run ( 1, 2 ) " with a trailing
 * space; params must not be null.
 */
package com.zallador.common.instrumentation.logging;

public class LogParmsEnterWithParams {
  private String className;
  private String methodName;
  private Object[] params;

  protected LogParmsEnterWithParams(String className, String methodName, Object[] params)
  {
     this.className  = className;
     this.methodName = methodName;
     this.params     = params;
  }


  public String toString()
  {
	return new String(new StringBuffer().append("ENTER: ").append(className).append(":")
	.append(methodName)
	.append(" ( ")
	.append(new LogParmsObjArray(params).toString()).append(" ) ")
	.toString());

  }

  }
