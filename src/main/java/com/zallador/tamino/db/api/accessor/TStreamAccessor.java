package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.objectModel.TDataObject;

/**
 * A stream accessor enables the raw access to a Tamino XML Server. 
 * There are methods for insert, update, delete, query, retrieve, define, undefine
 * and cursor operations.
 */
public interface TStreamAccessor extends TAccessor {

  /**
   * Inserts the specified <code>TDataObject</code> into the Tamino XML Server database.
   * 
   * @param dataObject
   *        the data object to insert.
   * @return A response input stream.
   * @throws TInsertException if the insert fails.
   */
  TInputStream insert(TDataObject dataObject) throws TInsertException;

  /**
   * Updates the specified <code>TDataObject</code> within the XML Server.
   * 
   * @param dataObject
   *        the data object with the new content.
   * @return A response input stream.
   * @throws TUpdateException if the update fails.
   */
  TInputStream update(TDataObject dataObject) throws TUpdateException;

  /**
   * Deletes the specified <code>TDataObject</code> from the XML Server.
   * 
   * @param dataObject
   *        the data object of the document to be deleted.
   * @return A response input stream.
   * @throws TDeleteException if the delete fails.
   */
  TInputStream delete(TDataObject dataObject) throws TDeleteException;

  /**
   * Deletes all documents which match the given <code>TQuery</code>.
   * 
   * @param query
   *        the query.
   * @return A response input stream.
   * @throws TDeleteException if the delete fails.
   */
  TInputStream delete(TQuery query) throws TDeleteException;

  /**
   * Returns the selected data for the given <code>TQuery</code>.
   * 
   * @param query
   *        the query.
   * @return A response input stream.
   * @throws TQueryException is thrown when the execution of the query fails.
   */
  TInputStream query(TQuery query) throws TQueryException;

  /**
   * Retrieves a <code>TDataObject</code> by the specified data object.
   * 
   * @param dataObject
   *        the data object to retrieve.
   * @return A response input stream.
   * @throws TRetrieveException if the retrieval fails.
   */
  TInputStream retrieve(TDataObject dataObject) throws TRetrieveException;
  
  /**
   * Defines the specified <code>TDataObject</code> in the database. 
   * 
   * @param dataObject
   *        the data object. Its content must be an XML schema.
   * @return A response input stream.
   * @throws TDefineException exception in case of define failure
   */
  TInputStream define(TDataObject dataObject) throws TDefineException;

  /**
   * Defines the specified <code>TDataObject</code> in the database.
   *
   * @param dataObject
   *        the data object. Its content must be an XML schema.
   * @param replace Indicates if an existing definition shall be replaced or not. 
   * @return A response input stream.
   * @throws TDefineException exception in case of define failure
   */
  TInputStream define(TDataObject dataObject, boolean replace) throws TDefineException;

  /**
   * Undefines the specified XML document definition.
   * 
   * @param majorVersionBasedUri
   *        The major-version based URI of the XSD document.
   * @param collection
   *        the collection name.
   * @return A response input stream.
   * @throws TUndefineException exception in case of undefine failure
   */
  TInputStream undefine(String majorVersionBasedUri, String collection) throws TUndefineException;

  /**
   * Opens a cursor defined in a <code>TQuery</code> on the Tamino XML Server. After
   * successful return, the response will provide an identifier to identify the opened cursor.
   * 
   * @param query
   *        the cursor query.
   * @return A response with the content being the identifier to identify the returned cursor.
   * @throws TCursorException when the cursor cannot be opened
   */
  TInputStream openCursor(TQuery query) throws TCursorException;

  /**
   * Opens a cursor defined in a <code>TQuery</code> on the Tamino XML Server. After
   * successful return, the response will provide an identifier to identify the opened cursor.
   * 
   * @param query the cursor query.
   * @param startposition the start position of the first element to be included in the cursor.
   * @param readAhead the number of result elements to be read ahead from the first position.
   * @return A response with the content being the identifier to identify the returned cursor.
   * @throws TCursorException when the cursor cannot be opened
   */
  TInputStream openCursor(TQuery query, int startposition, int readAhead) throws TCursorException;

  /**
   * Requests the next values of a given cursor.
   * 
   * @param cursorId
   *        the identifier which was got from a <code>openCursor()</code> call
   * @param cursorPosition
   *        the cursor position
   * @param direction
   *        the fetch direction
   * @return A response input stream.
   * @throws TCursorException if retrieving the cursor fails
   */
  TInputStream fetchCursor(String cursorId, int cursorPosition, int direction)
      throws TCursorException;

  /**
   * Closes a cursor on the Tamino XML Server.
   * 
   * @param cursorId
   *        the identifier which was got from a <code>openCursor()</code> call
   * @return A response input stream.
   * @throws TCursorException if closing the cursor fails
   */
  TInputStream closeCursor(String cursorId) throws TCursorException;

}
