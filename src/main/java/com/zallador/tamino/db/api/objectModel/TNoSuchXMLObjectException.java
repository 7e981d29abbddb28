package com.zallador.tamino.db.api.objectModel;

/**
 * Instances of this class indicate that an attempt was made to move an XML object 
 * iterator beyond the upper or lower bounds of the iteration window.
 *
 */
public class TNoSuchXMLObjectException extends TObjectModelException {
    /**
     * Create an instance with the given message and cause.
     *
     */
    public TNoSuchXMLObjectException(String msg, Exception cause) {
        super(msg, cause);
    }

    /**
     * Create an instance with a message derived from the cause.
     *
     */
    public TNoSuchXMLObjectException(Exception cause) {
        super(cause);
    }

    /**
     * Create an instance with the given message.
     *
     */
    public TNoSuchXMLObjectException(String msg) {
        super(msg);
    }
}
