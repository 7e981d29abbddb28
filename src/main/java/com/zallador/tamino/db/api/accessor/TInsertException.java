package com.zallador.tamino.db.api.accessor;

/**
 *
 * <p>
 * Exception which is thrown by responses to
 * the <code>NonXMLObjectAccessor</code>'s and
 * <code>XMLObjectAccessor</code>'s operation <code>insert</code>
 * if the document/object could not be inserted into the database.
 * </p>
 */
public class TInsertException extends TAccessorException
{

   /**
    * Constructor.
    * 
    * @param message detailed message.
    * @param e linked exception.
    */
   public TInsertException( String message, Exception e)
   {
      super( message, e);
   }

   /**
    * Constructor.
    * 
    * @param e exception to be linked to the insert exception.
    */
   public TInsertException( Exception e)
   {
      super( e);
   }

   /**
    * Constructor.
    * 
    * @param message detailed message to be set.
    */
   public TInsertException( String message)
   {
      super( message);
   }

   /**
    * Constructor.
    * 
    * @param message access failure message to be set.
    */
   public TInsertException( TAccessFailureMessage message)
   {
      super( message);
   }
}
