package com.zallador.tamino.db.api.response;

/**
	Echo information returned by the server after a server status query.
*/
public interface TServerEcho
	{
	public String getAuthenticatedUserID();

	public String getAuthenticationType();

	public String getRequestMethod();	

	public String getClientsIPAddress();

	public String getClientsDNSName();

	public String getWebserversHostname();

	public String getServerSoftware();

	public String getAcceptCharset();

	public String getAcceptLanguage();
	}
