package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.invocation.TInvocationException;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TResponseBuildException;
import com.zallador.tamino.db.api.response.TResponseBuilder;

/**
 * The Generic Accessor provides direct access to all functionalities of the Tamino API.
 */
public class TGenericAccessorImpl extends TAbstractAccessor implements TGenericAccessor
{

   /**
    * Construct an Accessor using the invocation facility.
    * 
    * @param accessLocation the access location.
    * @param invocation the invocation.
    * @param responseBuilder the response builder.
    */
   public TGenericAccessorImpl(
                               TAccessLocation accessLocation,
                               TInvocation invocation,
                               TResponseBuilder responseBuilder)
   {
      super(accessLocation, invocation);
      this.responseBuilder = responseBuilder;
      this.accessFailureVerifier = TAccessFailureVerifier.getInstance();
   }


   /**
    * Execute the functionally limited command statement.
    * 
    * @param commandStatement the command statement to execute.
    * @param contentType input MIME content type (null means text/xml)
    * @param inputObject the data to be inserted
    * @return a <code>TResponse</code>. The content depends on the command statement.
    * @throws TAccessorException TAccessorException Thrown if the database rejected a command.
    * 
    */
   public TResponse execute(
                            TCommandStatement commandStatement,
                            String contentType, String inputObject)
      throws TAccessorException
   {
      TResponse response = null;

      try
      {

         response =
            responseBuilder.buildForXML(getInvocation().invoke(commandStatement, getAccessCollection(), contentType, inputObject));

         TAccessFailureMessage accessFailureMessage = accessFailureVerifier.verify(response);

         if (accessFailureMessage != null)
         {
            throw new TAccessorException(accessFailureMessage);
         }
         else
            return response;
      }
      catch (TInvocationException e)
      {
         throw new TAccessorException(e);
      }
      catch (TResponseBuildException e)
      {
         throw new TAccessorException(e);
      }
   }


   /**
    * Execute the functionally limited command statement.
    * 
    * @param commandStatement the command statement to execute.
    * @return a <code>TResponse</code>. The content depends on the command statement.
    * @throws TAccessorException Thrown if the database rejected a command.
    * 
    */
   public TResponse execute(TCommandStatement commandStatement)
      throws TAccessorException
   {
      return execute(commandStatement, null, null);
   }

   private TResponseBuilder responseBuilder = null;
   private TAccessFailureVerifier accessFailureVerifier = null;
}
