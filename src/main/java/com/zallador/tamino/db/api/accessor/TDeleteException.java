package com.zallador.tamino.db.api.accessor;

/**
 *
 * <p>
 * Exception which is thrown by responses to
 * an <code>NonXMLObjectAccessor</code>'s <code>delete</code> method and
 * by responses to an <code>TXMLObjectAccessor</code>'s <code>delete</code>
 * method if the document could not be deleted in the database.
 * </p>
 */
public class TDeleteException extends TAccessorException
{

   /**
    * Constructor.
    * 
    * @param message the detailed message.
    * @param e the linked exception.
    */
   public TDeleteException ( String message, Exception e)
   {
      super( message, e);
   }

   /**
    * Constructor.
    * 
    * @param e the exception to be linked to the delete exception.
    */
   public TDeleteException ( Exception e)
   {
      super( e);
   }

   /**
    * Constructor.
    * 
    * @param message The detailed message to be set.
    */
   public TDeleteException ( String message)
   {
      super( message);
   }

   /**
    * Constructor.
    * 
    * @param message The access failure message to be set.
    */
   public TDeleteException ( TAccessFailureMessage message)
   {
      super( message);
   }
}
