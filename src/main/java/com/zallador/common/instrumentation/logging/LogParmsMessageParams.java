/*
 * Renders "message PARAMS:" followed by the comma-separated params, e.g. "load PARAMS:a, b";
 * params must not be null.
 */
package com.zallador.common.instrumentation.logging;

public class LogParmsMessageParams {
private String message;
private Object[] params;

protected LogParmsMessageParams(String message, Object[] params)
{
    this.message    = message;
    this.params     = params;
}


public String toString()
{
	return new String(new StringBuffer().append(message)
	.append(" PARAMS:")
	.append(new LogParmsObjArray(params).toString()).toString());
}


}
