/*
 * Signals a failed query, built from a message, a wrapped cause, both, or an access failure
 * message.
 */
package com.zallador.tamino.db.api.accessor;

/**
 * Tamino access-related Exception thrown when a query fails.
 */

public class TQueryException extends TAccessorException {

	// **** construction *****
	
	public TQueryException(String msg, Exception cause) {
		super(msg, cause);
	}

	public TQueryException(Exception cause) {
		super(cause);
	}

	public TQueryException(String msg) {
		super(msg);
	}
	
	public TQueryException(TAccessFailureMessage message) {
		super(message);
	}
}
