package com.zallador.tamino.db.api.accessor;

/**
 * The access failure message is part of a <code>TAccessorException</code>
 * and contains detailed information if an intended operation could not be performed.
 * The access failure message has four fields containing 
 * the return value the code the message text and the message line.
 */
public class TAccessFailureMessage
{

   /**
    * Generic Constructor for an access failure message.
    *
    * @param returnValue access failure message return value
    * @param code access failure message code
    * @param messageText access failure message text
    * @param messageLine access failure message line
    */
   public TAccessFailureMessage(
                                String returnValue,
                                String code,
                                String messageText,
                                String messageLine)
   {
                  this.returnValue = returnValue != null ? returnValue : "";
      this.code      = code != null ? code : "";
      this.messageText = messageText != null ? messageText : "";
      this.messageLine = messageLine != null ? messageLine : "";
   }


   /**
    * Get the return value.
    * 
    * @return the return value
    */
   public String getReturnValue()
   {
           return returnValue;
   }


   /**
    * Get the code.
    * 
    * @return the code
    */
   public String getCode()
   {
     return code;
   }


   /**
    * Get the message text.
    * 
    * @return the message text
    */
   public String getMessageText()
   {
     return messageText;
   }


   /**
    * Get the message line.
    * 
    * @return the message line
    */
   public String getMessageLine()
   {
     return messageLine;
   }


   /**
    * Return a String representation of the access failure message.
    * 
    * @return String representation of the access failure message.
    */
   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Access Failure:\n");
      sb.append("ReturnValue:");
      sb.append(returnValue);
      sb.append("\n");
      sb.append("Code:");
      sb.append(code);
      sb.append("\n");
      sb.append("MessageText:");
      sb.append(messageText);
      sb.append("\n");
      sb.append("MessageLine:");
      sb.append(messageLine);
      return sb.toString();
   }


   /**
    * Check equality. The access failure message is the same
    * if its return values match.
    * 
    * @param referenceValue return value to check
    *
    * @return true if return values match, otherwise false.
    */
   public boolean matchesReturnValue(String referenceValue)
   {
      return returnValue.equals( referenceValue);
   }


   /**
    * Matches range. The access failure message is in the range
    * [min,max] if its return value is in the closed interval.
    * 
    * @param min   minimum return value of range with
    *              which to compare the return value.
    * @param max   maximum return value of range with
    *              which to compare the return value.
    * @return true if return value is in range. If one of the
    *         boundaries is not an integer, false is returned.
    */
   public boolean matchesReturnValue(String min, String max)
   {
      try
      {
         int mval = Integer.parseInt( min);
         int Mval = Integer.parseInt( max);
         int rval = Integer.parseInt( returnValue);

         return rval >= mval && rval <= Mval;
      }
      catch( NumberFormatException e) // NOSONAR
      {
         return false;
      }
   }


   private String returnValue   = "";
   private String code          = "";
   private String messageText   = "";
   private String messageLine   = "";
}
