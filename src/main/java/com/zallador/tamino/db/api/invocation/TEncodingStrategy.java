package com.zallador.tamino.db.api.invocation;

/**
 * Encodes the credentials for an authorization scheme.
 */
public interface TEncodingStrategy {

    /**
     * @param value the text to be encoded, e.g. userId:password.
     * @return String the encoded text.
     */
    public String encode (String value);
}
