/*
 * Base64-encodes text for HTTP Basic authorization through one shared instance. The text is turned
 * into bytes with the preferred encoding; if that encoding is unsupported, the platform default is
 * used instead. The bytes are then encoded in Base64.
 */
package com.zallador.tamino.db.api.invocation;

import com.zallador.tamino.db.api.common.TPreference;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base64 encoding, as the HTTP Basic authorization scheme needs it.
 */
public class TBase64EncodingStrategy implements TEncodingStrategy {

    protected TBase64EncodingStrategy () {
    }

    /**
     * @return TBase64EncodingStrategy the single instance.
     */
    public static TBase64EncodingStrategy getInstance () {
        return instance;
    }

    public String encode (String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes (TPreference.getInstance().getEncoding());
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes ();
        }
        return Base64.getEncoder ().encodeToString (bytes);
    }

    private static TBase64EncodingStrategy instance = new TBase64EncodingStrategy ();
}
