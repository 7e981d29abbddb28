package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.invocation.TInvocation;

/**
 * Implements Access functionality common to all accessors.
 */
public abstract class TAbstractAccessor
{
   /**
    * Forward constructor for subclasses. 
    */
   protected TAbstractAccessor (){}

   /**
    * Constructor for subclasses.
    * 
    * @param accessLocation the accessLocation which defines the
    *                       target collection of this accessor.
    * @param invocation the invocation which will be used to execute any
    *                   database operation.
    */
   protected TAbstractAccessor ( TAccessLocation accessLocation, TInvocation invocation)
   {
      this.accessLocation = accessLocation;
      this.invocation     = invocation;
   }

   /**
    * Set an access location. The access location defines the target
    * Collection for all operations performed on this Accessor.
    *
    * @param accessLocation the Access Location to be set.
    */
   public synchronized void setAccessLocation( TAccessLocation accessLocation)
   {
      this.accessLocation = accessLocation;
   }

   /**
    * Return the access location of this accessor.
    *
    * @return the access location defining the collection 
    *         to which access a accessor executes database operations.
    */
   public synchronized TAccessLocation getAccessLocation()
   {
      return ( TAccessLocation) this.accessLocation.clone();
   }

   /**
    * Return the invocation of this accessor.
    * 
    * @return the invocation which will be used to execute any
    *         database operation.
    */
   protected TInvocation getInvocation()
   {
      return invocation;
   }

   /**
    * Return the common command statement of this accessor.
    * @return the common command statement which will be used to execute database operations.
    */
   protected TCommandStatement getCommandStatement()
   {
      return new TCommandStatement();
   }

   /**
    * Return a string which contains the collection
    * to which this accessor executes database operations.
    *
    * @return The collection for the database interactions of
    * <code>TAbstractAccessor</code>.
    */
   protected synchronized String getAccessCollection ()
   {
      return accessLocation.getCollection();
   }

   private TAccessLocation accessLocation = null;
   private TInvocation         invocation = null;
}
