/*
 * Declares schema operations that list collection names, schema names and the doctypes of a
 * schema, fetch a schema, and undefine one. Schemas are defined either plainly or with a withTypes
 * flag, in addition to the name lookups.
 */
package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.response.TResponse;

import java.util.Iterator;

/**
 * This interface extends the Accessor interface by operations
 * on a collection's schemas sets (e.g. get, define, undefine).
 */
public interface TSchemaDefinition3Accessor extends TAccessor {
  public Iterator getCollectionNames() throws TQueryException;
  public Iterator getSchemaNames(String collectionName) throws TQueryException;
  public Iterator getDoctypeNames(String collectionName, String schemaName) throws TQueryException;
  public TResponse getSchema(String collectionName, String schemaName) throws TQueryException;

  public TResponse define(TXMLObject schema) throws TDefineException;
  public TResponse define(TXMLObject schema, boolean withTypes) throws TDefineException;
  public TResponse undefine(String collectionName, String schemaName) throws TUndefineException;
}
