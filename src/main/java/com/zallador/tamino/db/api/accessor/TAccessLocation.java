package com.zallador.tamino.db.api.accessor;

import java.io.Serializable;

/**
 * The Access Location helps to encapsulate common configuration values
 * needed by most <code>NonXMLObject</code>-,
 * <code>XMLObject</code>, <code>BufferXMLObject</code>-Accessors.
 */
public class TAccessLocation implements Cloneable, Serializable
{
   /**
     * Constructor for derived classes.
     * @param collection collection to be set.
     */
   protected TAccessLocation ( String collection)
   {
      setCollection( collection);
   }

   /**
    * Creates a single instance of AccessLocation.
    * 
    * @param collection the collection to be used for the access location.
    * @return a new access location.
    */
   public static TAccessLocation newInstance(String collection)
   {
      return new TAccessLocation( collection);
   }


   /**
     * Set the collection.
     * @param collection collection to be set.
     */
   public void setCollection( String collection)
   {
      this.collection = (collection != null) ? collection : "";
   }

   /**
     * Get the collection.
     * @return the collection.
     */
   public String getCollection()
   {
      return this.collection;
   }

  /**
   * Clones the current instance.
   * 
   * @return the clone or <code>null</code> if clone() fails.
   */
   public Object clone()
   {
      Object object = null;
      
      try
      {
         object = super.clone();
      }
      catch (CloneNotSupportedException e)  // NOSONAR
      {
         // Must not be thrown because this class is Cloneable and we want
         // a shallow copy
      }
      return object;
   }
   
   private String collection = "";
}
