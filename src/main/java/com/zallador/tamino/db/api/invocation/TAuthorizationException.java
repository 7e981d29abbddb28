/*
 * Invocation failure raised when the Tamino server rejects the authorization; it carries a
 * message, a nested cause, or both.
 */
package com.zallador.tamino.db.api.invocation;

/**
 * The Tamino server did not accept the authorization.
 */
public class TAuthorizationException extends TInvocationException {

    public TAuthorizationException (String message) {
        super (message);
    }

    public TAuthorizationException (Exception nested) {
        super (nested);
    }

    public TAuthorizationException (String message, Exception nested) {
        super (message, nested);
    }
}
