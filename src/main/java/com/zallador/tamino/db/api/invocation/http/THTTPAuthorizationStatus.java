package com.zallador.tamino.db.api.invocation.http;

import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * This class holds the status information of an HTTP authorization.
 */
class THTTPAuthorizationStatus {
	
	// Supported methods
	public final void setConnection (URLConnection connection) { 
        this.connection = connection; 
        this.authenticationHeader = "";
        this.authenticationScheme = ""; 
    }
	
    public final URLConnection getConnection () { return connection; }
	
    public final void setUserId (String userId) { this.userId = (userId != null) ? userId : ""; }
    public final String getUserId () { return userId; }
		
    public final void setPassword (String password) { this.password = (password != null) ? password : ""; }
	public final String getPassword () { return password; }

	public final void setScheme (String scheme) { this.scheme = (scheme != null) ? scheme : ""; }
	public final String getScheme () { return scheme; }
	
	/**
	 * Verifies if the Authorization was successful or not. 
	 * If no Authorization header is given in the http response then the 
     * passed userId and password were accepted.
     * @return boolean true if authorization was successful.
	 */			
	public boolean isSuccessfull() {
		String authenticationHeader = getAuthenticationHeader();
			
		return (authenticationHeader == null || authenticationHeader.length() == 0);
	}
	
	/**
     * This method retrieves the Authorization header created by the Http Application.
	 * @return String authenticationHeader.
	 */			
	public String getAuthenticationHeader() {
        
        if (authenticationHeader == null || authenticationHeader.length() == 0) {
            authenticationHeader = connection.getHeaderField("WWW-Authenticate");
        }
        
		return authenticationHeader;
	}
	
	/**
     * This method retrieves the Authorization scheme used by the HTTP Application.
	 * @return String authenticationScheme.
	 */			
	public String getAuthenticationScheme() {
	    if (authenticationScheme.length() == 0) {
	        StringTokenizer tokenizer = new StringTokenizer(getAuthenticationHeader(), " ");             
		    authenticationScheme = tokenizer.nextToken();
        }
		
        return authenticationScheme;
	}
		

	/**
	 * Creates the status of an authorization.
	 * @param connection is URLConnection to be authorized.
     * @param userId is id of user.
     * @param password is user password.
     * @param scheme is authorization scheme.
	 */			
	public THTTPAuthorizationStatus (URLConnection connection, String userId, String password, String scheme) {
		setConnection (connection);
        setUserId (userId);
        setPassword (password);
        setScheme (scheme);
		
	}	
	
	// Member variables
	private String userId = "";
	private String password = "";
	private String scheme = "";
	private String authenticationHeader = "";
	private String authenticationScheme = "";
	private URLConnection connection = null;
}
