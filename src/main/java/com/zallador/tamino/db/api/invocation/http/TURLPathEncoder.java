package com.zallador.tamino.db.api.invocation.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encoder for URLs to ensure that 
 * URL-paths do not get cut or corrupted while invoking
 * REST-resources of Tamino. Escapes spaces, the characters
 * &lt; &gt; # % " and all bytes outside of printable ASCII.
 */

public class TURLPathEncoder {
	private static final char[] HEX_TAB = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A','B','C','D','E','F' };
	private static TURLPathEncoder singleton = null;	
    
    /**
     * Protected access to constructor; use getInstance () to get
     * the instance.
     */
    protected TURLPathEncoder () {    
    }
           
    /**
     * Return the singleton instance of TURLPathEncoder.
     * @return TURLPathEncoder instance to be used for encoding String's.
     */
    public static synchronized TURLPathEncoder getInstance () {
        if (singleton == null) {
            singleton = new TURLPathEncoder ();
        }
        return singleton;
    }
    
    /**
     * Go through each byte of the UTF-8 encoded url path and add it to the new String
     * representing the encoded path String url.
     * @param urlPath is the String with the URL-Path to be encoded.
     * @return String encoded url path.
     */
    public String encode (String urlPath) {
    	ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream (urlPath.length()*2);
    	DataOutputStream streamEncoder = new DataOutputStream (byteOutputStream);
    	
        try {
        	StringBuffer encodedPath = new StringBuffer (urlPath.length()*2);

        	streamEncoder.write(urlPath.getBytes("UTF-8"));
            byte[] bytePath = byteOutputStream.toByteArray();
        	
        	// go through all bytes of the standard UTF-8 encoding
        	for (int i = 0; i < bytePath.length; i++) {
                char c = (char) bytePath[i];
                
                if (c == ' ' || c == '<' || c == '>' || c == '#' || c == '%' || c =='"' || c > 0x7e || c < 0x20 ) {
                	encodedPath.append (toHexString (c));
                } else {
                	encodedPath.append (c);
                }
            }
        	return encodedPath.toString();
        } catch (IOException e) {
        	// can not be encoded with UTF8 -> use urlPath as it is
        	return urlPath;
        }
    }	

    /**
     * Take a character and create the hexadecimal String representing its low byte.
     * @param c is the char to be converted.
     * @return String with char encoded to URL conform hexadecimal representation.
     */
    private String toHexString (char c) {
        char[] bytes = new char[3];

        bytes[0] = '%'; // escape Character to hex string!
        bytes[1] = HEX_TAB[((int) c >> 4) & 0xF];
        bytes[2] = HEX_TAB [(int) c & 0xF];
        
        return new String (bytes);
    }
}
