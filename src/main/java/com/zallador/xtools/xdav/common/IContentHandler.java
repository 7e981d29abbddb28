/*
 * Declares transactional operations on stored content. It can create an IContent from Slide
 * content and a descriptor, read the latest or a named revision, update, delete, and end a
 * transaction with prepare, commit or rollback. Repair mode makes changes take effect immediately
 * instead of waiting for commit or rollback.
 */
package com.zallador.xtools.xdav.common;

import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;

/**
 * Every operation that touches storage declares XException. isInRepairMode reports the mode set by
 * setRepairMode until it is released or its duration ends.
 */
public interface IContentHandler {

    /**
     * initialize handler
     */
    void initialize();

    /**
     * @return true if this handler is in repair mode
     */
    boolean isInRepairMode();

    /**
     * Record the property that all changes of the handler lead to immediate permanent changes, otherwise it depends on a commit/rollback.
     * 
     * @param duration time after which repair mode should return to default
     * @param unit
     * @throws XException this handler is already launched in the current transaction, and it is not possilbe to change it to immediate
     *             repair mode afterwards
     */
    void setRepairMode(int duration, long unit) throws XException;

    /**
     * release repair mode
     * 
     * @throws XException
     */
    void releaseRepairMode() throws XException;

    /**
     * @param content
     * @param descriptor
     * @return IContent that gets optained from the descriptor
     * @throws XException
     */
    IContent create(NodeRevisionContent content, NodeRevisionDescriptor descriptor) throws XException;

    /**
     * @param uri of the content
     * @return IContent
     * @throws XException
     */
    IContent read(String uri) throws XException;

    /**
     * @param uri of the content
     * @param revName
     * @return IContent
     * @throws XException
     */
    IContent read(String uri, String revName) throws XException;

    /**
     * @param uri of content
     * @param content
     * @param descriptor
     * @return IContent
     * @throws XException
     */
    IContent update(String uri, NodeRevisionContent content, NodeRevisionDescriptor descriptor) throws XException;

    /**
     * delete content
     * 
     * @param uri of the content
     * @throws XException
     */
    void delete(String uri) throws XException;

    /**
     * @throws XException
     */
    void commit(boolean immediate) throws XException;

    /**
     * Belongs with commit and rollback among the steps that end a transaction, and reports failure
     * as XException.
     */
    void prepare() throws XException;

    /**
     * @throws XException
     */
    void rollback() throws XException;

}
