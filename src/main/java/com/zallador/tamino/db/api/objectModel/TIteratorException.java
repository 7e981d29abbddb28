package com.zallador.tamino.db.api.objectModel;

import com.zallador.tamino.db.api.accessor.TAccessFailureMessage;
import com.zallador.tamino.db.api.accessor.TAccessorException;

/**
 * Instances of this root class of iterator-specific exceptions indicate abnormal 
 * conditions occurring during iterator operations.
 *
 */
public class TIteratorException extends TAccessorException {
    /**
     * Create an instance with the given message and cause.
     *
     */
    public TIteratorException(String msg, Exception cause) {
        super(msg, cause);
    }

    /**
     * Create an instance with a message derived from the cause.
     *
     */
    public TIteratorException(Exception cause) {
        super(cause);
    }

    /**
     * Create an instance with the given message.
     *
     */
    public TIteratorException(String msg) {
        super(msg);
    }

    /**
     * Create an instance with the given message.
     *
     */
    public TIteratorException(TAccessFailureMessage msg) {
        super(msg);
    }
}
