/*
 * Invocation failure raised when the request of an invocation cannot be written, as
 * TInvocationRequestWriter.write declares; it carries a message, a nested cause, or both.
 */
package com.zallador.tamino.db.api.invocation;

/**
 * The request of an invocation could not be written.
 */
public class TInvocationRequestNotWritableException extends TInvocationException {

    public TInvocationRequestNotWritableException (String message) {
        super (message);
    }

    public TInvocationRequestNotWritableException (Exception nested) {
        super (nested);
    }

    public TInvocationRequestNotWritableException (String message, Exception nested) {
        super (message, nested);
    }
}
