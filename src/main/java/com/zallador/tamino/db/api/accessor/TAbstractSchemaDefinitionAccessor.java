package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TResponseBuildException;
import com.zallador.tamino.db.api.response.TResponseBuilder;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Abstract base class for all classes implementing functionality
 * for managing database schema (DTD, XML Schema).
 */
public abstract class TAbstractSchemaDefinitionAccessor extends //NOSONAR
   TAbstractAccessor
{

   /**
    * Constructor of <code>AbstractSchemaDefinitionAccessor</code>.
    * 
    * @param streamAccessor the streamAccessor to use.
    * @param responseBuilder the responseBuilder to use.
    */
   public TAbstractSchemaDefinitionAccessor(
      TStreamAccessor streamAccessor, 
      TResponseBuilder responseBuilder)
   {
      super( streamAccessor.getAccessLocation(), null);
      
      this.streamAccessor  = streamAccessor;
      this.responseBuilder = responseBuilder;
   }

   /**
    * Define a schema. This method is used for defining a new schema for XML data.
    *
    * @param schema an XML object containing the schema. 
    * @return a response.
    * @exception TDefineException is thrown if the operation could not 
    *            be performed due to invalid XML data or a transport 
    *            error or the defined schema already exists.
    */
   public synchronized TResponse define( TXMLObject schema)
   throws TDefineException
   {
      TResponse response = null;
      
      String toRestore   = schema.getId();
      String toRestore2  = schema.getDocname();
      
      try
      {
         schema.setId("");
         schema.setDocname("");
         
         response = responseBuilder.buildForXML( streamAccessor.define( schema));
      }
      catch( TResponseBuildException e)
      {
         throw new TDefineException( "Response could not be built", e);
      }
      finally
      {
         schema.setId     ( toRestore);
         schema.setDocname( toRestore2);
      }

      accessFailureVerifier.verifyDefineResponse( response);

      return response;
   }

   /**
    * Undefine a schema. This method is used for deleting a schema that
    * has been defined with the define() method from the database.
    *
    * @param name the name of the schema. The name must
    *             be defined in the first line of the schema.
    * @param collection the collection where the schema is located. 
    *
    * @return a response containing data received from the database.
    * @exception TUndefineException is thrown if
    *            the operation could not be performed due to
    * an invalid schema name or a transport error.
    */
   public synchronized TResponse undefine(
         final String name, 
         final String collection)
      throws          TUndefineException
   {
       TResponse response = null;
      
       try
      {
         response =  responseBuilder.buildForXML( streamAccessor.undefine( name, collection));
      }
      catch( TResponseBuildException e) // NOSONAR
      {
         throw new TUndefineException("Response for undefine could not be built", e);
      }
      
      accessFailureVerifier.verifyUndefineResponse( response);

      return response;
   }

   /**
    * Set an access location. The access location defines the target
    * Collection for all operations performed on this schemaAccessor.
    * <p>
    * Should not be used here since accessLocation is fixed during the construction of the
    * Schema Accessors
    *</p>
    * @param accessLocation the Access Location to be set.
    */
   @Override
   public synchronized void setAccessLocation( TAccessLocation accessLocation)
   {
      TContractVerifier.precondition( false, "Access location is fixed. Setting a new value is not possible");
   }

   protected Document getDocument( InputStream is)
   throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // external entities are not resolved while parsing
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
      return factory.newDocumentBuilder().parse( new InputSource(is));
   }

   protected final TStreamAccessor getStreamAccessor()
   {
      return this.streamAccessor;
   }

   protected final TResponseBuilder getResponseBuilder()
   {
      return this.responseBuilder;
   }

   protected final TAccessFailureVerifier getAccessFailureVerifier()
   {
      return this.accessFailureVerifier;
   }

   private TStreamAccessor      streamAccessor      = null;
   private TResponseBuilder     responseBuilder     = null;
   private TAccessFailureVerifier accessFailureVerifier = 
      TAccessFailureVerifier.getInstance();

}
