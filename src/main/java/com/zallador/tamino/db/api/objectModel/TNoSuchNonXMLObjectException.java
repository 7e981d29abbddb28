package com.zallador.tamino.db.api.objectModel;

/**
 * Instances of this class indicate that an attempt was made to move a non-XML 
 * object iterator beyond the upper or lower bounds of the iteration window.
 *
 */
public class TNoSuchNonXMLObjectException extends TObjectModelException {
    /**
     * Create an instance with the given message and cause.
     *
     */
    public TNoSuchNonXMLObjectException(String msg, Exception cause) {
        super(msg, cause);
    }

    /**
     * Create an instance with a message derived from the cause.
     *
     */
    public TNoSuchNonXMLObjectException(Exception cause) {
        super(cause);
    }

    /**
     * Create an instance with the given message.
     *
     */
    public TNoSuchNonXMLObjectException(String msg) {
        super(msg);
    }
}
