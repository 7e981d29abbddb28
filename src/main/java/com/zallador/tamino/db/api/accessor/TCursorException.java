package com.zallador.tamino.db.api.accessor;

/**
 *
 *  Exception which is thrown by calls to a cursor during traversing a result set,
 *  if access failure was indicated by the database.
 *
 */
public class TCursorException extends TAccessorException
{

   /**
    * Constructor.
    * 
    * @param message the detailed message.
    * @param e the linked exception.
    */
   public TCursorException( String message, Exception e)
   {
      super( message, e);
   }

   /**
    * Constructor.
    * 
    * @param e the exception to be linked to the cursor exception.
    */
   public TCursorException( Exception e)
   {
      super( e);
   }

   /**
    * Constructor.
    * 
    * @param message The detailed message to be set.
    */
   public TCursorException( String message)
   {
      super( message);
   }

   /**
    * Constructor.
    * 
    * @param message The access failure message to be set.
    */
   public TCursorException( TAccessFailureMessage message)
   {
      super( message);
   }
}
