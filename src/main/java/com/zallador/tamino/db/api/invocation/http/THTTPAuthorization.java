package com.zallador.tamino.db.api.invocation.http;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TBase64EncodingStrategy;
import com.zallador.tamino.db.api.invocation.TEncodingStrategy;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * THTTPAuthorization handles HTTP authorization against a HTTP application.<br>
 * THTTPAuthorization encodes THTTPInvocation userId and password according to 
 * general http rules for authorizations, so that a HTTP application protected by 
 * an authorization scheme with a registered encoding strategy (by default BASIC)
 * recognizes the passed userId and password properly.
 * 
 */
public class THTTPAuthorization {
	
	public static final String BASIC_SCHEME = "BASIC";
	public static final String DIGEST_SCHEME = "DIGEST";
    
    /**
     * Returns the singleton instance of THTTPAuthorization.
     * @return THTTPAuthorization the singleton instance.
     */
    public static synchronized THTTPAuthorization getInstance () {
        if (singleton == null) {
            singleton = new THTTPAuthorization ();
        }
        return singleton;
    }
	
    /**
     * Creates an authorization with the BASIC scheme registered.
     */		
	public THTTPAuthorization () {
		// Create default mapping of AuthScheme to EncodingStrategy
		encodingStrategyMap.put(BASIC_SCHEME, TBase64EncodingStrategy.getInstance());
				
		// Set default EncodingStrategy that will be used in case of an empty scheme	
		defaultEncodingStrategy = (TEncodingStrategy) encodingStrategyMap.get(BASIC_SCHEME);
	}
				
	/**
	 * authorize against a HTTP protected application by passing userId and password.
	 * 
	 * The basic scheme will be used for authorization. For differently protected 
	 * http-applications use authorize(AuthScheme, URLConnection, userId, passwd).
	 * @param connection URLConnection "pointing" to the HTTP protected application.
	 * @param userId userId that has rights to access the protected application. 
	 * @param password password that verifies the passed userId.
	 * @return THTTPAuthorizationResult result of authorization.
	 */			
	public THTTPAuthorizationResult authorize (URLConnection connection, String userId, String password) {
		return authorize (BASIC_SCHEME, connection, userId, password);
	}

	/**
	 * Authorize against a HTTP protected application by passing userId and password.
	 * 
	 * This method supports various authentication schemes.
	 * @param scheme scheme of authorization (i.e. THTTPAuthorization.BASIC_SCHEME).
	 * @param connection URLConnection "pointing" to the HTTP protected application.
	 * @param userId userId that has rights to access the protected application. 
	 * @param password password that verifies the passed userId.
	 * @return THTTPAuthorizationResult result of authorization.
	 */			
	public THTTPAuthorizationResult authorize (String scheme, URLConnection connection, String userId, String password) {
		TContractVerifier.precondition(supportsScheme(scheme), 
                                    "Authorization with requested scheme " + scheme + " not supported!");

		String encoding = "";
			
		TEncodingStrategy encodingStrategy = (TEncodingStrategy) encodingStrategyMap.get(scheme);
		if (encodingStrategy == null) {
			// schemes are accepted case-insensitively, see supportsScheme
			encodingStrategy = (TEncodingStrategy) encodingStrategyMap.get(scheme.toUpperCase());
		}
		encoding = encodingStrategy.encode(userId + ":" + password);
			
		// add encoded result to authorization header
		String authentication = scheme + " " + encoding;
		connection.setRequestProperty ("Authorization", authentication);
		connection.setRequestProperty ("User", userId);	
		connection.setRequestProperty ("X-INO-Authentication", userId);
        
        TTrace.trace (this, "Authorization: " + scheme);
					
		return new THTTPAuthorizationResult (connection, userId, password, scheme);
	}

	/**
	 * Check if the given authorization scheme is supported.
	 * The supported authorization schemes are those with a registered encoding strategy.
	 * @param scheme as String.
	 * @return boolean true if scheme is supported otherwise false.
	 */			
	public boolean supportsScheme (String scheme) {
		Iterator iter = encodingStrategyMap.keySet().iterator();
			
		while (iter.hasNext()) {
			Object key = iter.next();
			if (scheme == null ? key == null : scheme.equals(key)) {
				return true;
			}	
		}	
		return encodingStrategyMap.get(scheme.toUpperCase()) != null;			
	}		
	
	/**
	 * Register a new encoding strategy that is connected to the given scheme.
	 * 
	 * Note: This will overwrite already mapped EncodingStrategies for that scheme.
	 * @param scheme specifies an authentication scheme as String.
	 * @param strategy is the according EncodingStrategy.
	 */	
	public void registerEncodingStrategy (String scheme, TEncodingStrategy strategy) {
		encodingStrategyMap.put (scheme, strategy);
	}
				
	// Member variables
	private HashMap encodingStrategyMap = new HashMap ();
	private TEncodingStrategy defaultEncodingStrategy;	
    private static THTTPAuthorization singleton = null;	
}
