package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TResponseHandle;

/**
 *
 * Verifies an API response on Access Failure. If an access failure occured,
 * an access failure message is created and thrown as a
 * <code>TAccessorException</code>.
 * There are specialized <code>TAccessorException</code>
 * for any access method.
 */
public class TAccessFailureVerifier //NOSONAR
{

   /**
    * Return the single instance of the <code>TAccessFailureVerifier</code>.
    *
    * @return the single instance of the <code>TAccessFailureVerifier</code>
    *         class.
    */
   public static synchronized TAccessFailureVerifier getInstance()
   {
      if ( singleton == null)
      {
         singleton = new TAccessFailureVerifier();
      }

      return singleton;
   }

   /**
    * Verifies an insert response.
    * @param response the response to be verified.
    * @exception TInsertException if access failure.
    */
   public void verifyInsertResponse( TResponse response)
   throws TInsertException
   {
      TAccessFailureMessage accessFailureMessage = verify( response);
      
      if ( accessFailureMessage !=  null)
      {
         throw new TInsertException( accessFailureMessage);
      }
   }

   /**
    * Verifies an update response.
    * @param response the response to be verified.
    * @exception TUpdateException if access failure.
    */
   public void verifyUpdateResponse( TResponse response)
   throws TUpdateException
   {
      TAccessFailureMessage accessFailureMessage = verify( response);
      if ( accessFailureMessage != null)
      {
         throw new TUpdateException( accessFailureMessage);
      }
   }

   /**
    * Verifies a delete response.
    * @param response the response to be verified.
    * @exception TDeleteException if access failure.
    */
   public void verifyDeleteResponse( TResponse response)
   throws TDeleteException
   {
      TAccessFailureMessage accessFailureMessage = verify( response);
      if ( accessFailureMessage != null)
      {
         throw new TDeleteException( accessFailureMessage);
      }
   }

   /**
    * Verifies a query response.
    * @param response the response to be verified.
    * @exception TQueryException if access failure.
    */
   public void verifyQueryResponse( TResponse response)
   throws TQueryException
   {
      TAccessFailureMessage accessFailureMessage = verify( response);
      if ( accessFailureMessage != null)
      {
         throw new TQueryException( accessFailureMessage);
      }
   }

   /**
    * Verifies a define response.
    * @param response the response to be verified.
    * @exception TDefineException if access failure.
    */
   public void verifyDefineResponse( TResponse response)
   throws TDefineException
   {
      TAccessFailureMessage accessFailureMessage = verify( response);
      if ( accessFailureMessage != null)
      {
         throw new TDefineException( accessFailureMessage);
      }
   }

   /**
    * Verifies an undefine response.
    * @param response the response to be verified.
    * @exception TUndefineException if access failure.
    */
   public void verifyUndefineResponse( TResponse response)
   throws TUndefineException
   {
      TAccessFailureMessage accessFailureMessage = verify( response);
      if ( accessFailureMessage != null)
      {
         throw new TUndefineException( accessFailureMessage);
      }
   }

   /**
    * Verifies any response.
    * @param response the response to be verified.
    * @return AccessFailureMessage td if access failure, otherwise null.
    */
   protected TAccessFailureMessage verify( TResponse response)
   {
      TAccessFailureMessage accessFailureMessage = null;

      if ( !response.getReturnValue().equals( "0"))
      {
         TResponseHandle responseHandle = ( TResponseHandle) response;
         accessFailureMessage = newAccessFailureMessage( responseHandle);
      }
      return accessFailureMessage;
   }

   private TAccessFailureMessage newAccessFailureMessage( TResponseHandle responseHandle)
   {
      String returnValue = responseHandle.getReturnValue();
      String code        = responseHandle.getMessageCode();
      String messageText = responseHandle.getMessageText();
      String messageLine = responseHandle.getMessageLine();

      return new TAccessFailureMessage( returnValue, code, messageText, messageLine);
   }

   private static TAccessFailureVerifier singleton = null;
}
