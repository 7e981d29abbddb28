package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.common.TPreconditionViolation;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.namespace.TSDNamespace;
import com.zallador.tamino.db.api.namespace.TXSNamespace;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TResponseBuildException;
import com.zallador.tamino.db.api.response.TResponseBuilder;
import com.zallador.tamino.db.api.response.TResponseBuilderFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementiert das Interface {@link TSchemaDefinition3Accessor}.
 */
public class TSchemaDefinition3AccessorImpl extends TAbstractSchemaDefinitionAccessor
    implements TSchemaDefinition3Accessor {

  /** query string for XML schema information */
  private static final String SCHEMA_INFO_QUERY = 
    TXSNamespace.SCHEMA + "/" + 
    TXSNamespace.ANNOTATION + "/" + 
    TXSNamespace.APPINFO + "/" + 
    TSDNamespace.SCHEMA_INFO; 

  /** helping response builder for simple Document responses */
  private TResponseBuilder helpingResponseBuilder = null;

  /**
   * Instanziert <code>TSchemaDefinition3AccessorImpl</code>.
   * 
   * @param streamAccessor The <code>StreamAccessor</code>.
   * @param streamResponseBuilder The <code>ResponseBuilder</code>, which builds responses from <code>TInputStream</code>s.
   */
  public TSchemaDefinition3AccessorImpl(TStreamAccessor streamAccessor,
      TResponseBuilder streamResponseBuilder) {
    super(streamAccessor, streamResponseBuilder);
    this.helpingResponseBuilder =
        TResponseBuilderFactory.getInstance().newResponseBuilder(
            TDOMObjectModel.getInstance(), null);
  }

  /**
   * Returns the names of all collections stored in a database.
   * 
   * @return The set of the names of the collections as <code>java.util.Iterator</code>
   * of <code>java.lang.String</code>. Only collections named in a schema are returned.
   */
  public synchronized Iterator getCollectionNames()
      throws TQueryException {

    TResponse response = null;
    Set collectionNames = null;

    try {
      
      StringBuffer query = new StringBuffer(SCHEMA_INFO_QUERY).append(
    	    "/").append(TSDNamespace.COLLECTION).append("/").append("@").append(TSDNamespace.NAME);
      TQuery tQuery = TQuery.newInstance(query.toString());
      TInputStream inputStream = getStreamAccessor().query(tQuery);
      response = helpingResponseBuilder.buildForXML(inputStream);
      
      collectionNames = new TreeSet();
      if (!response.hasQueryContent()) {
        // No collections found
        return collectionNames.iterator();
      }

      TXMLObject responseDoc = response.getFirstXMLObject();
      NodeList collectionNameEls =
          ((Document) responseDoc.getDocument()).getElementsByTagName(TSDNamespace.COLLECTION.getQualifiedName());
      for (int i = 0, n = collectionNameEls.getLength(); i < n; i++) {
        String collectionName = ((Element)collectionNameEls.item(i)).getAttribute(TSDNamespace.NAME.getName());
        if (collectionName != null) {
          collectionNames.add(collectionName);
        }
      } // for
      
    } catch (TPreconditionViolation ex) {
      throw ex;
    } catch (Exception ex) {
      throw new TQueryException(ex);
    }

    // Verify the response
    getAccessFailureVerifier().verifyQueryResponse(response);

    return collectionNames.iterator();
  }

  /**
   * Returns the schema names of a collection.
   * 
   * @param collection
   *        the collection, from which the schema names will be returned. If it is
   *        <code>null</code> or the empty string, the schema names of all collections will
   *        be returned. There are no shell patterns applicable.
   * @return The set of the names of the schemas as <code>java.util.Iterator</code>
   *         of <code>java.lang.String</code>.
   */
  public synchronized Iterator getSchemaNames(String collection)
      throws TQueryException {

    TResponse response = null;
    Set schemaNames = null;

    try {
      
      StringBuffer query = new StringBuffer(SCHEMA_INFO_QUERY);
      writeCollectionPredicateTo(query, collection);
      query.append(new StringBuffer().append("/").append("@").append(TSDNamespace.NAME).toString());
      TQuery tQuery = TQuery.newInstance(query.toString());
      TInputStream inputStream = getStreamAccessor().query(tQuery);
      response = helpingResponseBuilder.buildForXML(inputStream);

      schemaNames = new TreeSet();
      if (!response.hasQueryContent()) {
        // No schemas found
        return schemaNames.iterator();
      }

      TXMLObject responseDoc = response.getFirstXMLObject();
      NodeList schemaNameEls =
        ((Document) responseDoc.getDocument()).getElementsByTagName(TSDNamespace.SCHEMA_INFO.getQualifiedName());
      for (int i = 0, len = schemaNameEls.getLength(); i < len; i++) {
        String schemaName = ((Element)schemaNameEls.item(i)).getAttribute(TSDNamespace.NAME.getName());
        if (schemaName != null) {
          schemaNames.add(schemaName);
        }
      } // for
      
    } catch (TPreconditionViolation ex) {
      throw ex;
    } catch (Exception ex) {
      throw new TQueryException(ex);
    }

    // Verify the response
    getAccessFailureVerifier().verifyQueryResponse(response);

    return schemaNames.iterator();
  }

  /**
   * Returns the DOCTYPE names of all XML schemata belonging to the specified collection or
   * schema. If both arguments are specified the names of all DOCTYPEs are returned, which
   * belong to the schemas that match both arguments.
   * 
   * @param collection
   *        the collection, from which the DOCTYPE names will be returned. If it is
   *        <code>null</code> or the empty string, all collections will be regarded as
   *        filter. There are no shell patterns applicable.
   * @param schema
   *        the schema, from which the DOCTYPE names will be returned. If it is
   *        <code>null</code> or the empty string, all schemas will be regarded as filter.
   *        There are no shell patterns applicable.
   * @return The set of the names of the DOCTYPEs as <code>java.util.Iterator</code>
   *         of <code>java.lang.String</code>.
   */
  public synchronized Iterator getDoctypeNames(String collection, String schema)
      throws TQueryException {

    TResponse response = null;
    Set doctypeNames = null;

    try {
      
      StringBuffer query = new StringBuffer(SCHEMA_INFO_QUERY);
      writeSchemaPredicateTo(query, schema);
      writeCollectionPredicateTo(query, collection);
      query.append("/").append(TSDNamespace.DOCTYPE).append("/").
      	append("@").append(TSDNamespace.NAME);
      TQuery tQuery = TQuery.newInstance(query.toString());
      TInputStream inputStream = getStreamAccessor().query(tQuery);
      response = helpingResponseBuilder.buildForXML(inputStream);
      
      doctypeNames = new TreeSet();
      if (!response.hasQueryContent()) {
        // No DOCTYPE names found
        return doctypeNames.iterator();
      }

      TXMLObject responseDoc = response.getFirstXMLObject();
      NodeList doctypeNameEls =
        ((Document) responseDoc.getDocument()).getElementsByTagName(TSDNamespace.DOCTYPE.
        	getQualifiedName());
      for (int i = 0, len = doctypeNameEls.getLength(); i < len; i++) {
        String doctypeName = ((Element)doctypeNameEls.item(i)).getAttribute(TSDNamespace.NAME.getName());
        if (doctypeName != null) {
          doctypeNames.add(doctypeName);
        }
      } // for
      
    } catch (TPreconditionViolation ex) {
      throw ex;
    } catch (Exception ex) {
      throw new TQueryException(ex);
    }

    // Verify the response
    getAccessFailureVerifier().verifyQueryResponse(response);

    return doctypeNames.iterator();
  }

  /**
   * Returns the complete XML definition of the specified schema name.
   * 
   * @param collection
   *        the collection. If it is <code>null</code> or the empty String, there will be
   *        no filter.
   * @param schema
   *        the schema name.
   * @return The schema definition as a <code>TResponse</code> object.
   */
  public synchronized TResponse getSchema(String collection, String schema)
      throws TQueryException {

    // prepare query
    StringBuffer queryStr = new StringBuffer(TXSNamespace.SCHEMA.getQualifiedName());
    // derive skeleton query from a given standard query 
    // search 'xs:schema/' in the standard query
    int lastIndexOfSchema =  SCHEMA_INFO_QUERY.lastIndexOf(new StringBuffer().
    	append(TXSNamespace.SCHEMA).append("/").toString());
    int start = 1 + TXSNamespace.SCHEMA.getQualifiedName().length() + 
      lastIndexOfSchema;
    // the rest of the standard query becomes a predicate on xs:schema
    StringBuffer query = new StringBuffer(SCHEMA_INFO_QUERY.substring(start));
    writeSchemaPredicateTo(query, schema);
    writeCollectionPredicateTo(query, collection);
    queryStr.append(new StringBuffer().append("[").append(query.toString()).append("]"));
    TQuery tQuery = TQuery.newInstance(queryStr.toString());

    // Execute the query
    TResponse response = null;
    TInputStream inputStream = null;
    try {
      inputStream = getStreamAccessor().query(tQuery);
      response = getResponseBuilder().buildForXML(inputStream);
    }
    catch (TResponseBuildException ex) {
      throw new TQueryException("Response could not be built", ex);
    }
    
    // Verify the response
    getAccessFailureVerifier().verifyQueryResponse(response);
    
    return response;
  }

  /**
   * Defines the specified XML object.
   * 
   * @param xmlObject
   *        the XML object. Its content must consist of a single XML document, which must be
   *        an XML schema. The XML object may have an Id.
   * @param override
   *        Indicates if an existing definition shall be overwritten or not.
   * @return A response.
   */
  public TResponse define(TXMLObject xmlObject, boolean override)
      throws TDefineException {

    // Set empty ID and document name
    TResponse response = null;
    String id = xmlObject.getId();
    String docname = xmlObject.getDocname();
    try {
      xmlObject.setId("");
      xmlObject.setDocname("");
      // Execute the define
      TInputStream inputStream = getStreamAccessor().define(xmlObject, override);
      response = getResponseBuilder().buildForXML(inputStream);
    }
    catch (TResponseBuildException ex) {
      throw new TDefineException("Response could not be built", ex);
    }
    finally {
      // Restore original ID and document name
      xmlObject.setId(id);
      xmlObject.setDocname(docname);
    }
    
    // Verify the response
    getAccessFailureVerifier().verifyDefineResponse(response);

    return response;
  }

  /**
   * Writes either nothing or a [@name="..."] predicate to the given query.
   * 
   * @param query
   *        the given query
   * @param schemaName
   *        the name of the schema to use for the filter
   */
  private void writeSchemaPredicateTo(StringBuffer query, String schemaName) {
    if (schemaName != null && !schemaName.equals("")) {
      query.append(new StringBuffer().append("[@").append(TSDNamespace.NAME)
          .append("=").toString());
      query.append(toStringLiteral(schemaName));
      query.append("]");
    }
  }

  /**
   * Writes either nothing or a [collection[@name="..."]] predicate to the given query.
   * 
   * @param query
   *        the given query
   * @param collectionName
   *        the name of the collection to use for the filter
   */
  private void writeCollectionPredicateTo(StringBuffer query, String collectionName) {
    if (collectionName != null && !collectionName.equals("")) {
      query.append(new StringBuffer().append("[").append(TSDNamespace.COLLECTION).
      	append("[@").append(TSDNamespace.NAME).append("=").toString());
      query.append(toStringLiteral(collectionName));
      query.append("]]");
    }
  }

  /**
   * Returns the given value as a quoted string literal for use in a query predicate.
   * 
   * @param value
   *        the value to quote
   * @return the quoted literal
   */
  static String toStringLiteral(String value) {
    if (value.indexOf('"') < 0) {
      return "\"" + value + "\"";
    }
    if (value.indexOf('\'') < 0) {
      return "'" + value + "'";
    }
    throw new IllegalArgumentException("Name must not contain both single and double quotes: " + value);
  }

} // class TSchemaDefinition3AccessorImpl
