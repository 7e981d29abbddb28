package com.zallador.tamino.db.api.accessor;

/**
 * Interface which all accessors must
 * at least support.
 */
public interface TAccessor
{

   /**
    * Set an access location. The access location defines the target
    * Collection for all operations performed on this accessor.
    *
    * @param accessLocation the Access Location to be set.
    */
   public abstract void setAccessLocation( TAccessLocation accessLocation);

   /**
    * Return the access location of this accessor.
    *
    * @return the access location defining the target collection.
    */
   public abstract TAccessLocation getAccessLocation();

}
