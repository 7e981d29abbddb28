package com.zallador.tamino.db.api.objectModel;

import com.zallador.tamino.db.api.common.TException;

/**
 * Instances of this root class of the object model-specific exceptions indicates 
 * some general problem within this package.
 *
 */
public class TObjectModelException extends TException {
    /**
     * Create an instance with the given message and cause.
     *
     */
    public TObjectModelException(String msg, Exception cause) {
        super(msg, cause);
    }

    /**
     * Create an instance with a message derived from the cause.
     *
     */
    public TObjectModelException(Exception cause) {
        super(cause);
    }

    /**
     * Create an instance with the given message.
     *
     */
    public TObjectModelException(String msg) {
        super(msg);
    }
}
