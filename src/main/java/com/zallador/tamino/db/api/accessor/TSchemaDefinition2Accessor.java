/*
 * Declares schema-level operations: listing collection and schema names, fetching a collection or
 * schema description as a response, and defining or undefining a schema. Undefine takes a
 * collection and a doctype name.
 */
package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.response.TResponse;

import java.util.Iterator;

/**
 * This interface extends the Accessor interface by operations
 * on a collection's schemas sets (e.g. get, define, undefine).
 */
public interface TSchemaDefinition2Accessor extends TAccessor {
  public Iterator getCollectionNames() throws TQueryException;
  public Iterator getSchemaNames(String collectionName) throws TQueryException;
  /**
   * The argument is the collection name used to narrow the description returned.
   */
  public TResponse getCollection(String arg) throws TQueryException;
  public TResponse getSchema(String collectionName, String doctypeName) throws TQueryException;

  public TResponse define(TXMLObject schema) throws TDefineException;
  public TResponse undefine(String collectionName, String doctypeName) throws TUndefineException;
}
