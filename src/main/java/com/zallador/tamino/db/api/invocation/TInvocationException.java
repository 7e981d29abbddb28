/*
 * Base failure for invoking a command on Tamino; the authorization, communication and
 * request-writing failures extend it, and it adds only constructors to TException.
 */
package com.zallador.tamino.db.api.invocation;

import com.zallador.tamino.db.api.common.TException;

/**
 * An invocation of a command on Tamino failed.
 */
public class TInvocationException extends TException {

    public TInvocationException (String message) {
        super (message);
    }

    public TInvocationException (Exception nested) {
        super (nested);
    }

    public TInvocationException (String message, Exception nested) {
        super (message, nested);
    }
}
