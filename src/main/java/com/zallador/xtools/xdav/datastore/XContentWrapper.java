/*
 * Wraps revision content and decides once, in the constructor, whether it parses as XML. On
 * success the parsed TXMLObject is kept for getSchema and getXMLObject, which throw
 * IllegalStateException for non-XML content. getNonXMLObject builds a fresh TNonXMLObject from the
 * content stream on each call. The content length is taken up front and decides isEmptyContent.
 */
package com.zallador.xtools.xdav.datastore;

import com.zallador.tamino.db.api.common.TPreconditionViolation;
import com.zallador.tamino.db.api.objectModel.TNonXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.xtools.xdav.common.XDatastoreException;
import com.zallador.xtools.xdav.common.XException;

import org.apache.slide.content.NodeRevisionContent;

/**
 * This class is a wrapping class to encapsulate all operation with
 * TXMLObject's and the TNonXMLObject.
 */

public class XContentWrapper {
	/**************
	 * ATTRIBUTES *
	 **************/
	private TXMLObject xmlObject;
	private boolean isXml;
	private NodeRevisionContent nodeRevisionContent;
	private long contentLength;

	/*****************
	 * CONSTRUCTOR *
	 *****************/
	/**
	 * Create an instance of this class and initializes the correct class
	 * of object
	 */
	public XContentWrapper(NodeRevisionContent nrc) throws XException {
		nodeRevisionContent = nrc;

		// The length of the full byte array; zero makes isEmptyContent return true.
		contentLength = nodeRevisionContent.getContentBytes().length;

		try {

			// A TPreconditionViolation during parsing is taken to mean non-XML content, while any
			// other failure is wrapped in XException and ends construction.
			xmlObject = TXMLObject.newInstance(nodeRevisionContent.streamContent());
			isXml = true;

		} catch (TPreconditionViolation nxml) {
			// content could not be parsed as XML
			isXml = false;

		} catch (Exception e) {

			throw new XException(e);
		}
	}

	/**********************************
	 * CONVENIENCE METHODS *
	 **********************************/

	/**
	 * return the schema
	 */
	String getSchema() {
		if (!isXml) {
			throw new IllegalStateException("Object is nonXML, assumed XML");                        
		}
		return xmlObject.getDoctype();
	}

	/**
	 * Return true is the content is xml
	 */
	boolean isXml() {
		return isXml;
	}

	/**
	 * Return the TXMLObject or a IllegalStateException when
	 * the content isn't xml
	 */
	TXMLObject getXMLObject() {
		if (!isXml) {
			throw new IllegalStateException("Object is nonXML, assumed XML");                        
		}
		return xmlObject;
	}

	/**** nonXML methods *****/

	/**
	  *  return the content length
	  */
	long getContentLength() {
		return contentLength;
	}

	/**
	 * Is this an empty content?
	 */
	public boolean isEmptyContent() {

		if (contentLength == 0) {
			return true;
		}
		return false;
	}

	/**
	 * returns an TNonXMLObject with the contentType contentType
	 */
	TNonXMLObject getNonXMLObject(String contentType)
		throws XDatastoreException {
		try {
			// The schema is fixed to xdav_nonXML, the same text as XGlobals.NONXML_CONTENT, and
			// the caller's contentType is passed through; any failure becomes an
			// XDatastoreException.
			return TNonXMLObject.newInstance(
				nodeRevisionContent.streamContent(),
				null,
				"xdav_nonXML",
				null,
				contentType);

		} catch (Exception e) {
			throw new XDatastoreException(e);
		}

	}

}
