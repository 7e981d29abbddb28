/*
 * Signals that a resource exists but its content cannot be found. It adds no state of its own, and
 * each constructor passes its message and cause unchanged to XException, so callers can catch this
 * case apart from other XException failures.
 */
package com.zallador.xtools.xdav.common;

/**
 * This exception class is used when the content for an existing resource cannot be found.
 */
public class XContentNotFoundException extends XException {

	/**
	 * Creates a blank exception
	 */
	public XContentNotFoundException()
	{
	}

	/**
	 * Creates an new exception with a specific error message
	 *
	 * @param msgId The error message to be created
	 */
	public XContentNotFoundException(String msgId)
	{
		super(msgId);
	}

	/**
	 * Creates an new exception by wrapping an caught exception
	 *
	 * @param cause The caught exception
	 */
	public XContentNotFoundException(Exception cause)
	{
		super(cause);
	}

	/**
	 * Creates an new exception by wrapping an caught exception and
	 * specific error message
	 *
	 * @param msgId The error message to be created
	 * @param cause The caught exception
	 */
	public XContentNotFoundException(String msgId, Exception cause)
	{
		super(msgId, cause);
	}

}
