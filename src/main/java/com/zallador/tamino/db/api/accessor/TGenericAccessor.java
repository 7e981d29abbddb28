package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.response.TResponse;

/**
 * The Generic Accessor provides direct access to all functionalities of the Tamino API.
 */
public interface TGenericAccessor extends TAccessor
{

   /**
    * Execute the functionally limited command statement.
    * 
    * @param commandStatement the command statement to execute.
    * 
    * @param contentType input MIME content type (null means text/xml)
    * @param inputObject the data to be inserted
    * 
    * @return a <code>TResponse</code>. The content depends on the command statement.
    * @throws TAccessorException Thrown if the database rejected a command.
    * 
    */
   TResponse execute(TCommandStatement commandStatement, String contentType, String inputObject)
         throws TAccessorException;

   /**
    * Execute the functionally limited command statement.
    * 
    * @param commandStatement the command statement to execute.
    * @return a <code>TResponse</code>. The content depends on the command statement.
    * @throws TAccessorException TAccessorException Thrown if the database rejected a command.
    * 
    */
   TResponse execute(TCommandStatement commandStatement)
         throws TAccessorException;

}
