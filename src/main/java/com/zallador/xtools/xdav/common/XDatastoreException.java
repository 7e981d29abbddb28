/*
 * Marks failures of the datastore as a distinct XException type. It adds no fields, and every
 * constructor forwards its message and cause unchanged to the matching XException constructor.
 */
package com.zallador.xtools.xdav.common;

/**
 * This exception class is used for errors of the datastore.
 */
public class XDatastoreException extends XException {

	/**
	 * Creates a blank exception
	 */
	public XDatastoreException()
	{
	}

	/**
	 * Creates an new exception with a specific error message
	 *
	 * @param msgId The error message to be created
	 */
	public XDatastoreException(String msgId)
	{
		super(msgId);
	}

	/**
	 * Creates an new exception by wrapping an caught exception
	 *
	 * @param cause The caught exception
	 */
	public XDatastoreException(Exception cause)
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
	public XDatastoreException(String msgId, Exception cause)
	{
		super(msgId, cause);
	}

}
