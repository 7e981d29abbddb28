package com.zallador.xtools.xdav.datastore;

import com.zallador.xtools.xdav.common.IContent;
import com.zallador.xtools.xdav.common.IDescriptors;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.store.ISlideAccessor;

import java.util.Collection;

/**
 * DbSession interface providing the low-level persistence services.
 */
public interface IDbSession {	

	/**
	 * Assigns the enclosing XDbHandler object for call-back purposes.
	 * 
	 * @param dbHandler
	 */
	public void setDbHandler(XDbHandler dbHandler);
    
	/**
	 * Specific parameter initialization, e.g. reading collection name from
	 * configuration file
	 *
	 * @param params  ISlideAccessor with parameters from configuration file
	 */
	public void setParameter(ISlideAccessor params) throws XException;

	/**
	 * Initializes the underlying connection to the database.
     * 
	 * @throws XException
	 */    
	public void initialize() throws XException;
    
	/**
	 * Creates and persists an IContent object into the repository.
     * 
	 * @param content
     * @return Creates and persists an IContent object into the repository based
	 * 		of a data stream. The implementation must set the appropriate 
     *      database-specific object's id into the content object.
     * @throws XException
	 */    
	public IContent createContent(IContent content) throws XException;

	/**
 	 * Fetches data from the backend and instantiates an IContent object based
	 * on @see contentId.
     * 
     * @param contentId
	 * @return IContent
     * @throws XException
	 */    
	public IContent readContent(String contentId) throws XException;

    /**
     * Fetches data from the backend and instantiates an IContent object based
     * on @see contentId. Depending on the actual content a @content type may
     * be provided 
     * 
     * @param contentId
     * @param contentType
     * @return IContent
     * @throws XException
     */    
    public IContent readContent(String contentId, String contentType) throws XException;    
    
	/**
	 * Overwrites the repository's object denoted by @see contentId with
	 * the content provided in @see content.
     * 
	 * @param content
	 * @param contentId
	 * @return IContent
     * @throws XException
	 */
	public IContent updateContent(IContent content, String contentId) throws XException;
    
	/**
	 * Deletes the content with the id @see contentId from the repository.
     * 
	 * @param contentId
     * @throws XException
	 */
	public void deleteContent(String contentId) throws XException;
	
	/**
	 * Fetches data from the backend and instantiates an IDescriptors object
     * 
	 * @param uri
     * @return IDescriptors, null if no Object found
     * @throws XException         
	 */
	public IDescriptors readDescriptors(String uri) throws XException;
	
	/**
     * Processes a collection of IDescriptors objects in a single operation.
     * This method is only useful for implementations of IDbSession that allow
     * for bulk operations rather than checking-in one object at a time.
     * 
     * @param descriptorsList a List of IDescriptors objects to be processed.
	 * @throws XException
	 */	
	public void processDescriptors(Collection descriptorsList) throws XException;
    
    /**
     * The <code>commit</code> method commits all changes made during the
     * current transaction. The underlying data store is updated and 
     * resources are released. 
     * 
     * @param imdirq indicates whether the repository should overwrite pending
     *     immediate requests and should be beyond the control of any 
     *     transaction scope.
     *            
     * @throws XException
     */
    public void commit(boolean imdirq) throws XException;
    
	/**
     * The <code>commit</code> method commits all changes made during the
     * current transaction. The underlying data store is updated and 
     * resources are released.
     *             
     * @throws XException
	 */	
	public void commit() throws XException;
    
	/**
	 * The <code>rollback</code> method discards all changes made during 
	 * the current transaction. The database does not update its content
     * and releases all resources.
     * 
     * @throws XException
	 */
	public void rollback() throws XException;
    
	/**
	 * This method may be used to notify any underlying data store object that
     * a transaction is to be terminated in a two-phase commit.
     * 
     * @throws XException
	 */
	public void prepare() throws XException;
    
	/**
	 * Toggles the repairMode setting.
     * 
     * @param repairMode
	 */
	public void setRepairMode(boolean repairMode);
    
}
