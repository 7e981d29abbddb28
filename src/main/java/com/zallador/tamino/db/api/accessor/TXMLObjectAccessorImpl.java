package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.response.THeaderEnlister;
import com.zallador.tamino.db.api.response.TObjectContentItem;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TResponseBuildException;
import com.zallador.tamino.db.api.response.TResponseBuilder;
import com.zallador.tamino.db.api.response.TResponseHandle;

/**
 * Implementation of Interface {@link TXMLObjectAccessor}.
 * 
 * Each of the interface methods of this class passes the result returned from
 * the underlying {@link TStreamAccessor} object to the {@link TResponseBuilder}
 * and verifies the built response for an error code.
 * If an error is found, an appropriate exception is thrown
 * (One of {@link TInsertException}, {@link TUpdateException}, {@link TDeleteException},
 * {@link TQueryException}, or {@link TRetrieveException}).
 */
public class TXMLObjectAccessorImpl
extends TAbstractAccessor
implements TXMLObjectAccessor
{
    private TStreamAccessor streamAccessor= null ;

    private TResponseBuilder responseBuilder= null ;

    private TAccessFailureVerifier accessFailureVerifier= TAccessFailureVerifier.getInstance() ;

    private THeaderEnlister headerEnlister= THeaderEnlister.getInstance() ;

/**
 * TXMLObjectAccessorImpl constructor.
 *
 * The TXMLObjectAccessorImpl is always connected to a TStreamAccessor to perform data exchange with
 * the Tamino Server.
 *
 * @param streamAccessor The TAccessor to the Tamino server used to send documents or receive responses.
 * @param responseBuilder The builder used to create the result of method invocations.
 */
public TXMLObjectAccessorImpl( TStreamAccessor streamAccessor, TResponseBuilder responseBuilder )
{
    super( streamAccessor.getAccessLocation(), null ) ;
    this.streamAccessor= streamAccessor ;
    this.responseBuilder= responseBuilder ;
}
    /**
     * Inserts the passed object as a new resource into Tamino XML
     * Server's collection referenced by this object's Docinfo information.<br>
     * If an error occurs while processing
     * the insert command on Tamino's side, a TInsertException will be thrown.<br>
     * <em>Performance hint:</em> {@link #insert} requires the argument
     * object to be flushed into an output stream. If the InfoSet is complex, the
     * operation may take some time.
     *
     * @param obj The TXMLObject to be inserted.
     * @return A TResponse containing command responses of the Tamino XML
     * server.
     * @exception TInsertException a server error occurred.
     */
    public synchronized TResponse insert( TXMLObject obj)
    throws TInsertException
    {
        TInputStream ret= null ;
        TResponse resp= null ;
        try
        {
            ret= streamAccessor.insert( obj ) ;
            resp= responseBuilder.buildForXML( ret ) ;
        }
        catch( TResponseBuildException ex )
        {
            throw new TInsertException( "Response could not be built", ex ) ;
        }
        TObjectContentItem oInfoItem= (TObjectContentItem)((TResponseHandle)resp).getInfoContent().getItem( 0, TObjectContentItem.SPECIFIER ) ;
        // insert new object's doc name, coll name and doc type into arg object
        if( oInfoItem != null )
        {
            obj.setId( oInfoItem.getId() ) ;
            obj.setCollection( oInfoItem.getCollection() ) ;
            obj.setDoctype( oInfoItem.getDoctype() );
            // take out last modification date from response and set into TXMLObject
            headerEnlister.enlistLastModified( resp, obj ) ;
        } 
        accessFailureVerifier.verifyInsertResponse( resp ) ;
        return resp ;
    }

    /**
     * Replaces the passed object in the Tamino XML server as a new XML resource.
     * The update of a TXMLObject is only possible if its document name and
     * its collection name specify an already existing document. If an error
     * occurres while processing the update command on the server a TUpdateException
     * will be thrown.
     *
     * @param obj The TXMLObject to be updated.
     * @return A TResponse containing command responses of the Tamino XML
     * server.
     * @exception TUpdateException a server error occurred.
     */
    public synchronized TResponse update( TXMLObject obj)
    throws TUpdateException
    {
        TInputStream ret= null ;
        TResponse resp= null ;
        try
        {
            
            ret= streamAccessor.update( obj ) ;
            resp= responseBuilder.buildForXML( ret ) ;
            
        }
        catch( TResponseBuildException ex )
        {
            throw new TUpdateException( "Response could not be built", ex ) ;
        }
        TObjectContentItem oInfoItem= (TObjectContentItem)((TResponseHandle)resp).getInfoContent().getItem( 0, TObjectContentItem.SPECIFIER ) ;
        // update new object's doc name, coll name and doc type into arg object
        if( oInfoItem != null )
        {
            obj.setId( oInfoItem.getId() ) ;
            obj.setCollection( oInfoItem.getCollection() ) ;
            obj.setDoctype( oInfoItem.getDoctype() ) ;
            // take out last modification date from response and set into TXMLObject
            headerEnlister.enlistLastModified( resp, obj ) ;
        }
        accessFailureVerifier.verifyUpdateResponse( resp ) ;
        return resp ;
    }

    /**
     * Deletes the passed object from its collection managed by the Tamino XML
     * Server. The deletion of a TXMLObject is only possible if its document name and
     * its collection name specify an already existing document. If an error
     * occurres while processing the delete command on the server a TDeleteException
     * will be thrown.
     *
     * @param obj The TXMLObject to be deleted.
     * @return A TResponse containing command responses of the Tamino XML server.
     * @exception TDeleteException a server error occurred.
     */
    public synchronized TResponse delete( TXMLObject obj)
    throws TDeleteException
    {
        TInputStream ret= null ;
        TResponse resp= null ;
        try
        {
            ret= streamAccessor.delete( obj ) ;
            resp= responseBuilder.buildForXML( ret ) ;
            // incorporate last modified header into TXMLObject
            headerEnlister.enlistLastModified( resp, obj ) ;
        }
        catch( TResponseBuildException ex )
        {
            throw new TDeleteException( "Response could not be built", ex ) ;
        }
        accessFailureVerifier.verifyDeleteResponse( resp ) ;
        return resp ;
    }
    
    /**
     * Deletes all the InfoSets and the document(s) from the managing collection
     * identified by the XQL query returning references to the InfoSets.
     * If an error occurres while processing the delete command on the Tamino server,
     * a TDeleteException will be thrown.
     *
     * @param query The TQuery specifying the InfoSet(s) to be deleted.
     * @return A TResponse containing command responses of the Tamino XML server.
     * @exception TDeleteException a server error occurred.
     */
    public synchronized TResponse delete( TQuery query)
    throws TDeleteException
    {
        TInputStream ret= null ;
        TResponse resp= null ;
        try
        {
            ret= streamAccessor.delete( query ) ;
            resp= responseBuilder.buildForXML( ret ) ;
        }
        catch( TResponseBuildException ex )
        {
            throw new TDeleteException( "Response could not be built", ex ) ;
        }
        accessFailureVerifier.verifyDeleteResponse( resp ) ;
        return resp ;
    }

    /**
     * Queries the managing collection for all result documents matching the XQL query.
     * If a Tamino server error occurs a TQueryException will be thrown.
     *
     * @param query The TQuery to be performed.
     * @return A TResponse containing command responses of the Tamino XML server.
     * @exception TQueryException a server error occurred.
     */
    public synchronized TResponse query( TQuery query )
    throws TQueryException
    {
        TInputStream ret= null ;
        TResponse resp= null ;
        try
        {
            ret= streamAccessor.query( query ) ;
            resp= responseBuilder.buildForXML( ret ) ;
        }
        catch( TResponseBuildException ex )
        {
            throw new TQueryException( "Response could not be built", ex ) ;
        }
        accessFailureVerifier.verifyQueryResponse( resp ) ;
        return resp ;
    }

    /**
     * This method opens a cursor on the result delivered by the given 'query',
     * starting at position 1 and fetching 'quantity' result sets.<br>
     * If any error occurs, including errors in the
     * cursor mechanism, a TQueryException will be thrown.
     *
     * @param query A TQuery with expression and additional parameter like _quantity.
     * @param quantity An integer number used to specifie the quantity of resultSets to be fetched.
     * @return A TResponse containing command responses of the Tamino XML server.
     * @exception com.zallador.tamino.db.api.accessor.TQueryException An error occurred.
     */
    public synchronized TResponse query( TQuery query, int quantity )
    throws TQueryException
    {
        TContractVerifier.precondition( query != null && !query.getExpression().equals( "" ),
                              "No TQuery expression given!" ) ;
        TContractVerifier.precondition( quantity > 0, "Quantity must be greater than 0!" );
        TInputStream ret= null ;
        TResponse resp= null ;
        try
        {
            ret= streamAccessor.openCursor( query, 1, quantity ) ;
            resp= responseBuilder.buildForXML( ret ) ;
        }
        catch( TResponseBuildException ex )
        {
            throw new TQueryException( "Response could not be built", ex ) ;
        }
        catch( TCursorException ex )
        {
            throw new TQueryException( "Response could not be built", ex ) ;
        }
        
        // on return value "8306" the info content of the response is cleared
        if( resp.getReturnValue().equals("8306") )
        {
            ((TResponseHandle)resp).getInfoContent().clear() ;
        }
        accessFailureVerifier.verifyQueryResponse( resp ) ;
        return resp ;
    }

    /**
     * Retrieves a single resource of type TXMLOBject from the managing
     * collection. The search for the resource is done by using the document
     * name specified by Docinfo information of the TXMLObject. If an error occurs while
     * reading the response, a TRetrieveException will be thrown.
     *
     * @param obj The TXMLObject to be filled with the document to be retrieved.
     * @return The passed TXMLObject filled with the retrieved document.
     * @exception TRetrieveException a read error occurred.
     */
    public synchronized TXMLObject retrieve( TXMLObject obj)
    throws TRetrieveException
    {
        try
        {
            String idLabel= obj.getId() ;
            String docName=obj.getDocname() ;

            TInputStream iStream= streamAccessor.retrieve( obj ) ;

            // incorporates TXMLObject with stream to fill itself with the response data
            obj.readFrom( iStream ) ;
            
            // incorporate id label and doc name incl. extension into TXMLObject again
            obj.setId( idLabel ) ;
            obj.setDocname( docName ) ;
            obj.setCollection( this.getAccessCollection() ) ;
            
            // incorporate last modified header into TXMLObject
            headerEnlister.enlistLastModified( iStream, obj ) ;
        }
        catch( TStreamReadException ex )
        {
            throw new TRetrieveException( ex ) ;
        }
        return obj ;
    }

    /**
     * Sets a new TAccessLocation to be used to execute actions on the Tamino XML server.
     * 
     * @param location The TAccessLocation to be set.
     */
    public synchronized void setAccessLocation( TAccessLocation location )
    {
        // responseBuilder is not used!
        streamAccessor.setAccessLocation( location ) ;
        super.setAccessLocation( location ) ;
    } 
    
}
