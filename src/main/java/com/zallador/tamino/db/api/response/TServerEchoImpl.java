/*
 * Indexes the message lines of a message content item by subject once, at construction. Each
 * getter then looks up one fixed subject and returns that line's text, or null when the server
 * sent no line with that subject.
 */
package com.zallador.tamino.db.api.response;

import java.util.HashMap;
import java.util.Map;

/**
	Echo information returned by the server after a server status query, keyed by the subject of each message line.
*/
public class TServerEchoImpl implements TServerEcho
	{
	public TServerEchoImpl(TMessageContentItem messageContentItem)
		{
		messageLines = new HashMap();
		// When two lines share a subject, the later one replaces the earlier one in the map.
		for (int index = 0; index < messageContentItem.getMessageLineSize(); index++)
			{
			TMessageLineContentItem messageLineContentItem = messageContentItem.getMessageLine(index);
			messageLines.put(messageLineContentItem.getSubject(), messageLineContentItem);
			}
		}
	
	public String getAuthenticatedUserID()
		{ return getMessageText("Authenticated User ID"); }

	public String getAuthenticationType()
		{ return getMessageText("Authentication Type"); }

	public String getRequestMethod()
		{ return getMessageText("Request Method"); }

	public String getClientsIPAddress()
		{ return getMessageText("Client's IP address"); }

	public String getClientsDNSName()
		{ return getMessageText("Client's DNS name"); }

	public String getWebserversHostname()
		{ return getMessageText("Webserver's hostname"); }

	public String getServerSoftware()
		{ return getMessageText("Server Software"); }
	
	public String getAcceptCharset()
		{ return getMessageText("Accept-Charset"); }

	public String getAcceptLanguage()
		{ return getMessageText("Accept-Language"); }

	private String getMessageText(String subject)
		{ TMessageLineContentItem item = (TMessageLineContentItem)messageLines.get(subject); return item == null ? null : item.getText(); }

	private Map messageLines = null;
	}
