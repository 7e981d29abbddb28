/*
 * Describes one stored content item: its Slide NodeRevisionContent, schema, document type,
 * revision name, length and content id. The content can be read as the Slide object, as a stream
 * or as a byte buffer, and a wrapper is available through getContentWrapper. Getting, setting and
 * streaming content, and getSchema, may throw XException; the remaining accessors declare no
 * exception.
 */
package com.zallador.xtools.xdav.common;

import com.zallador.xtools.xdav.datastore.XContentWrapper;

import java.io.InputStream;

import org.apache.slide.content.NodeRevisionContent;

public interface IContent {
    /**
     * @return content
     */
    NodeRevisionContent getContent() throws XException;

    /**
     * @param content
     */
    void setContent(NodeRevisionContent content) throws XException;

    /**
     * @return content schema
     */
    String getSchema() throws XException;

    /**
     * @return length of content
     */
    long getLength();

    /**
     * @param length
     */
    void setLength(long length);

    /**
     * @return ContentId for tamino web service
     * 
     * TODO investigate relation to uri and remove this method if possible
     */
    String getContentId();

    /**
     * @param contentId
     */
    void setContentId(String contentId);

    /**
     * @return stream for content
     */
    InputStream streamContent() throws XException;

    /**
     * @return node revision name of content
     */
    String getRevisionName();

    /**
     * @return doctype of content
     */
    String getDocumentType();

    /**
     * @return ContentWrapper
     */
    XContentWrapper getContentWrapper();

    /**
     * @return true if the content is empty
     */
    boolean isEmptyContent();

    /**
     * @return byte[] with content
     */
    byte[] bufferContent();

}
