package com.zallador.tamino.db.api.accessor;

/**
 *
 * <p>
 * Exception which is thrown by calls to a schemaAccessors <code>define</code> /
 * <code>undefine</code> operation if the operation could not be performed
 * for any reason
 * </p>
 */
public class TDefineException extends TAccessorException
{

   /**
    * Constructor.
    * 
    * @param message the detailed message.
    * @param e the linked exception.
    */
   public TDefineException ( String message, Exception e)
   {
      super( message, e);
   }

   /**
    * Constructor.
    * 
    * @param e the exception to be linked to the definition exception.
    */
   public TDefineException ( Exception e)
   {
      super( e);
   }

   /**
    * Constructor.
    * 
    * @param message The detailed message to be set.
    */
   public TDefineException ( String message)
   {
      super( message);
   }

   /**
    * Constructor.
    * 
    * @param message The access failure message to be set.
    */
   public TDefineException ( TAccessFailureMessage message)
   {
      super( message);
   }
}
