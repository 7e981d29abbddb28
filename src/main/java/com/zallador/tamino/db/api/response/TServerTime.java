package com.zallador.tamino.db.api.response;

/**
	The response by the server after a server time query containing two parts: information about Tamino server issues by
	Tamino's user machine and by Tamino's kernel.
*/
public interface TServerTime
	{
	public String getUserTime();

	public String getKernelTime();
	}
