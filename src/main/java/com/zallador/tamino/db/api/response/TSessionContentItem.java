/*
 * Holds the session id and key from a session-information response and renders them as a single
 * empty XML element that carries both as attributes.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.namespace.TInoNamespace;

/**
 * Represents a session information response.
 *
 * @see TResponseInfoContent
 */
public class TSessionContentItem implements TResponseContentItem {

    // Class constructors
    // -----------------------------------------------

    /**
     * The constuctor of this class.
     */
    protected TSessionContentItem(String sId, String sKey) {
        // The fields start as empty strings, but the constructor always overwrites them, so a null
        // argument leaves the field null.
        sessionId = (sId != null) ? sId : null;
        sessionKey = (sKey != null) ? sKey : null;
    }


    public String getSessionId() {
        return sessionId;
    }


    public String getSessionKey() {
        return sessionKey;
    }


    /**
     * The values are inserted into the attributes exactly as stored; a null id or key is written
     * as the text null.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // the start tag
        buffer.append("<" + TInoNamespace.SESSION_INFO);
        // the session id and key attributes
        buffer.append(" " + TInoNamespace.SESSION_ID.getQualifiedName() + "=\"" + sessionId + "\"");
        buffer.append(" " + TInoNamespace.SESSION_KEY.getQualifiedName() + "=\"" + sessionKey + "\"");
        // the end tag ...
        buffer.append("/>");
        return buffer.toString();
    }


    /**
     * Returns the specifier for this content item. This is the fully qualified
     * class name of this class.
     */
    public static final String SPECIFIER = TSessionContentItem.class.getName();


    private String sessionId = "";
    private String sessionKey = "";

}
