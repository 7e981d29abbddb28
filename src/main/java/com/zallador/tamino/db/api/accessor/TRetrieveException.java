/*
 * Signals a failed retrieval; the accessor wraps invocation and stream-read errors in it, and it
 * can also carry a message or access failure message.
 */
package com.zallador.tamino.db.api.accessor;

/**
 * Tamino access-related Exception thrown when a retrieval fails.
 */

public class TRetrieveException extends TAccessorException {

	// **** construction *****
	
	public TRetrieveException(String msg, Exception cause) {
		super(msg, cause);
	}

	public TRetrieveException(Exception cause) {
		super(cause);
	}

	public TRetrieveException(String msg) {
		super(msg);
	}
	
	public TRetrieveException(TAccessFailureMessage message) {
		super(message);
	}
}
