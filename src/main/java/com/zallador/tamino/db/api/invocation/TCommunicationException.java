/*
 * Invocation failure raised when communication with the Tamino server fails; it carries a message,
 * a nested cause, or both.
 */
package com.zallador.tamino.db.api.invocation;

/**
 * The communication with the Tamino server failed.
 */
public class TCommunicationException extends TInvocationException {

    public TCommunicationException (String message) {
        super (message);
    }

    public TCommunicationException (Exception nested) {
        super (nested);
    }

    public TCommunicationException (String message, Exception nested) {
        super (message, nested);
    }
}
