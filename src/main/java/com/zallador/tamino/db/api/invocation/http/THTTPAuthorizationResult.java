package com.zallador.tamino.db.api.invocation.http;

import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * This class encapsulates all relevant information
 * returned by THTTPAuthorization.authorize() 
 */
class THTTPAuthorizationResult {		

	// Supported methods
	public final URLConnection getConnection () { return connection; }
	public final String getUserId () { return userId; }
	public final String getPassword () { return password; }
	public final String getScheme () { return scheme; }
    
    
	/**
     * This method verifies the authorization result.
     * If no Authorization header is given in the http response then the 
     * passed userId and password were accepted.
	 * @return boolean true if authorization was successful.
	 */			
	public boolean isSuccessfull() {
		String authenticationHeader = getAuthenticationHeader();
		
        if (authenticationHeader != null) {
            return authenticationHeader.length() == 0;
        } else {
            return true;
        }
	}

	/**
     * This method retrieves the Authorization header created by the Http Application.
	 * @return String authenticationHeader.
	 */			
	public String getAuthenticationHeader() {
	    if (authenticationHeader.length() == 0) {
            authenticationHeader = connection.getHeaderField("WWW-Authenticate");
        }
        authenticationHeader = authenticationHeader != null ? authenticationHeader : "";
        return authenticationHeader;
	}
	
	/**
     * This method retrieves the Authorization scheme used by the HTTP Application.
	 * @return String authenticationScheme.
	 */			
	public String getAuthenticationScheme() {
        if (authenticationScheme.length() == 0) {
            String authenticationHeader = getAuthenticationHeader();
            
            if (authenticationHeader.length() != 0) {
                StringTokenizer tokenizer = new StringTokenizer(authenticationHeader, " ");             
                authenticationScheme = tokenizer.nextToken();
            } else {
                authenticationScheme = "";
            }
        }
        return authenticationScheme;
	}
		
	/**
	 * Creates the result of an authorization.
	 * @param connection is URLConnection to be authorized.
     * @param userId is id of user.
     * @param password is user password.
     * @param scheme is authorization scheme.
	 */			
	public THTTPAuthorizationResult (URLConnection connection, String userId, String password, String scheme) {
		this.connection = connection;
		this.userId = userId;
		this.password = password;
		this.scheme = scheme;		
	}	
	
	// Member variables
	private String userId = "";
	private String password = "";
	private String scheme = "";
	private String authenticationHeader = "";
	private String authenticationScheme = "";
	private URLConnection connection = null;
}
