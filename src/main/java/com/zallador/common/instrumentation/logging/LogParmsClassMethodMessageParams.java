/*
 * Renders "className:methodName - message PARAMS:" followed by the comma-separated params, e.g.
 * "A:run - x PARAMS:1, null". params must not be null, because LogParmsObjArray reads its length.
 */
package com.zallador.common.instrumentation.logging;

public class LogParmsClassMethodMessageParams {
  private String className;
  private String methodName;
  private String message;
  private Object[] params;

  protected LogParmsClassMethodMessageParams(String className, String methodName, String message, Object[] params)
  {
     this.className  = className;
     this.methodName = methodName;
     this.message    = message;
     this.params     = params;
  }


  public String toString()
  {
  	return new String(new StringBuffer().append(className).append(":")
	.append(methodName).append(" - ")
	.append(message)
  .append(" PARAMS:")
  .append(new LogParmsObjArray(params).toString()).toString());
  }

  }
