/*
 * Marks a timeout as its own XException subtype, and each constructor passes its message and
 * nested exception straight to the matching XException constructor, so callers can catch timeouts
 * separately and still keep the chained cause.
 */
package com.zallador.xtools.xdav.common;

public class XTimeoutException extends XException {
	/**
	 * create an XTimeoutException that does not chain a nested exception.
	 */
	public XTimeoutException() {
	}

	/**
	 * Create a XTimeoutException that does not chain a nested exception.
	 *
	 * @param msg a message to the exception.
	 */
	public XTimeoutException(final String msg) {
		super(msg);
	}

	/**
	 * Create an XTimeoutException that chains a nested exception.
	 *
	 * @param nested The exception to be chained to this exception.
	 */
	public XTimeoutException(final Exception nested) {
		super(nested);
	}

	/**
	 * Create an XTimeoutException that chains a nested exception and
	 * provides a specific error message.
	 *
	 * @param msg    a message to the exception.
	 * @param nested an exception to chain to this exception.
	 */
	public XTimeoutException(String msg, final Exception nested) {
		super(msg, nested);
	}
}
