/*
 * Looks up connection error texts by key in the TConnectionMessages bundle. The bundle is loaded
 * on first use and cached in a static field. Each text is returned with "BOL", the key and a colon
 * in front of it.
 */
package com.zallador.tamino.db.api.connection;

import java.io.Serializable;
import java.util.ResourceBundle;

public class TConnectionMessageHandler implements Serializable {
    
    private static ResourceBundle messages = null; 
 
  static public String getMessage(String key) {
    String returnMsg = null; 
    String msg = null; 
    String paramString = null; 
    Object params[] = null;
        if (messages == null) 
          messages = ResourceBundle.getBundle(TConnectionMessages.class.getName());
      
        // For an unknown key, ResourceBundle.getString throws MissingResourceException.
        msg = messages.getString(key);
 
        // Example: key XTCE0002 yields "BOLXTCE0002: Illegal Argument. Collection has not been
        // specified!".
        returnMsg = new String("BOL"+key + ": " + msg);
        
        return returnMsg;
  }    
}
