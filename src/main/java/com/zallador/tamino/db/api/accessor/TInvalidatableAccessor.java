package com.zallador.tamino.db.api.accessor;

/**
 * Interface which all invalidatable/invalidable accessors must
 * at least support.
 */
public interface TInvalidatableAccessor
{
   /**
    * Invalidates the accessor. After invalidation the accessor cannot be used anymore.
    * Accessor method calls on an invalid accessor produce contract violations.
    */
   public void invalidate();
}
