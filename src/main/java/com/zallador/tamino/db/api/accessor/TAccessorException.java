package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.common.TException;

/**
 *
 *  Root class for exceptions occuring during access operations.
 *
 *  <p>
 *  <code>TAccessorException</code> is thrown if an access operation
 *  or schema/collection management operation cannot be performed
 *  because of some error condition.
 *  </p>
 *
 *  <p>
 *  It derives from  <code>TException</code>.
 *  </p>
 */
public class TAccessorException extends TException
{

   /**
    * Constructor.
    * 
    * @param   message The detailed message to be set.
    * @param e The linked exception to be set.
    */
   public TAccessorException( String message, Exception e)
   {
      super( message, e);
   }

   /**
    * Constructor.
    * 
    * @param e The linked exception to be set.
    */
   public TAccessorException( Exception e)
   {
      super( e);
   }

   /**
    * Constructor.
    * 
    * @param   message The detailed message to be set.
    */
   public TAccessorException( String message)
   {
      super( message);
   }

   /**
    * Constructor.
    * 
    * @param accessFailureMessage The access failure message received
    *        from the database.
    */
   public TAccessorException( TAccessFailureMessage accessFailureMessage)
   {
      this.accessFailureMessage = accessFailureMessage;
   }

   /**
    * Get the access failure message which the database returned
    * as error information.
    * 
    * @return the access failure message which the database returned
    *         as error information or null if there was no access failure.
    */
   public TAccessFailureMessage getAccessFailureMessage()
   {
      return this.accessFailureMessage;
   }

   /**
    * Check whether an access failure message has been set.
    * 
    * @return true if an access failure message has been set,
    *         otherwise false.
    */
   public boolean hasAccessFailureMessage()
   {
      return (this.accessFailureMessage != null) ? true : false;
   }


   /**
    * Get a detailed message of this exception.
    * If an access failure message has been set, its string
    * representation is returned, otherwise the general message.
    * 
    * @return detailed message.
    */
   public String getMessage()
   {
      String message = null;

      if ((this.accessFailureMessage != null))
      {
         message = this.accessFailureMessage.toString() ;
      }
      else
         message = super.getMessage();

      return message;
   }

   private TAccessFailureMessage accessFailureMessage = null;
}
