/*
 * Holds a query expression from a response and renders it between query element tags named from
 * TXQLNamespace. The expression is stored as given, so a null argument replaces the empty default
 * and toString then appends "null".
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.namespace.TXQLNamespace;

public class TQueryContentItem implements TResponseContentItem
{
	protected TQueryContentItem(String in_expression)
	{
		expression = in_expression;
	}

	public String getExpression()
	{
		return expression;
	}

	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<" + TXQLNamespace.QUERY.getQualifiedName() + ">");
		stringBuffer.append(expression);
		stringBuffer.append("</" + TXQLNamespace.QUERY.getQualifiedName() + ">");
		return stringBuffer.toString();
	}

	public static final String SPECIFIER = TQueryContentItem.class.getName();

	private String expression = "";
}
