package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.response.TResponseBuilder;

/**
 *
 * Builder pattern for <code>Accessor</code>s.
 */
public class TAccessorFactory
{

   /**
    * Get the only instance of this AccessorFactory.
    * 
    * @return the only instance of this AccessorFactory
    */
   public static synchronized TAccessorFactory getInstance()
   {
      if ( singleton == null)
      {
         singleton = new TAccessorFactory();
      }

      return singleton;
   }

   /**
    * Constructor.
    */
   protected TAccessorFactory()
   {
      preference = TPreference.getInstance();
   }

   /**
    * Create a <code>NonXMLObjectAccessor</code> for persistently managing general NonXMLObjects.
    * 
    * @param accessLocation collection to be set.
    * @param invocation the transport mechanism to be used.
    * @param responseBuilder the response builder to be used.
    *
    * @return a new <code>NonXMLObjectAccessor</code>.
    */
   public TNonXMLObjectAccessor newNonXMLObjectAccessor(
      TAccessLocation accessLocation, 
      TInvocation invocation,
      TResponseBuilder responseBuilder)
   {
      TNonXMLObjectAccessor nonXMLObjectAccessor = null;
      
      nonXMLObjectAccessor = new TNonXMLObjectAccessorImpl( accessLocation, invocation, responseBuilder);      
      
      if ( preference.useInvalidatableAccessorsIsEnabled())
      {
         nonXMLObjectAccessor = ( TNonXMLObjectAccessor) 
             TInvalidatableAccessorProxy.newInstance( 
                 nonXMLObjectAccessor, 
                 new Class[] { ( nonXMLObjectAccessorClass == null ? (nonXMLObjectAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TNonXMLObjectAccessor")) : nonXMLObjectAccessorClass), 
                               ( invalidatableAccessorClass == null ? (invalidatableAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TInvalidatableAccessor")): invalidatableAccessorClass) });
      }
      
      return nonXMLObjectAccessor;
   }

   /**
    * Create a Stream Accessor for persistently managing stream objects.
    * 
    * @param accessLocation collection to be set.
    * @param invocation the transport mechanism to be used.
    *
    * @return a new <code>StreamAccessor</code>.
    */
   public TStreamAccessor newStreamAccessor(
      TAccessLocation accessLocation, 
      TInvocation invocation)
   {

      TStreamAccessor   streamAccessor = new TStreamAccessorImpl( accessLocation, invocation);

      if ( preference.useInvalidatableAccessorsIsEnabled())
      {
         streamAccessor = ( TStreamAccessor) TInvalidatableAccessorProxy.newInstance( 
               streamAccessor, 
               new Class[] { (streamAccessorClass == null ?(streamAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TStreamAccessor")) : streamAccessorClass), 
                             (invalidatableAccessorClass == null ?(invalidatableAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TInvalidatableAccessor")) : invalidatableAccessorClass) });
      }

      return streamAccessor;
   }

   /**
    * Create a new <code>TXMLObjectAccessor</code> using the response builder.
    * This Accessor is used to persistently manage XML data in the
    * persistent XML data management layer.
    * 
    * @param streamAccessor a streamAccessor object to be set.
    * @param responseBuilder the response builder to be used.
    *
    * @return a new <code>XMLObjectAccessor</code>.
    */
   public TXMLObjectAccessor newXMLObjectAccessor(
      TStreamAccessor streamAccessor, 
      TResponseBuilder responseBuilder)
   {
      TXMLObjectAccessor xmlObjectAccessor = new TXMLObjectAccessorImpl( 
                                  streamAccessor, responseBuilder);

      if ( preference.useInvalidatableAccessorsIsEnabled())
      {

         xmlObjectAccessor = ( TXMLObjectAccessor) 
             TInvalidatableAccessorProxy.newInstance( 
                 xmlObjectAccessor, 
                 new Class[] { (xmlObjectAccessorClass == null ? (xmlObjectAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TXMLObjectAccessor")) : xmlObjectAccessorClass), 
                               (invalidatableAccessorClass == null ? (invalidatableAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TInvalidatableAccessor")) : invalidatableAccessorClass )});
      }

      return xmlObjectAccessor;
   }

   /**
    * Create an instance of <code>TSchemaDefinition2Accessor</code>
    * 
    * @param streamAccessor a tstreamAccessor object to be set.
    * @param responseBuilder the response builder to be used.
    *
    * @return an instance of <code>SchemaDefinition2Accessor</code>
    */

   public TSchemaDefinition2Accessor newSchemaDefinition2Accessor (
      TStreamAccessor streamAccessor, 
      TResponseBuilder responseBuilder)
   {
      TSchemaDefinition2Accessor schemaDefinition2Accessor = new TSchemaDefinition2AccessorImpl (streamAccessor, responseBuilder);

      if ( preference.useInvalidatableAccessorsIsEnabled())
      {

         schemaDefinition2Accessor = ( TSchemaDefinition2Accessor) 
             TInvalidatableAccessorProxy.newInstance( 
                 schemaDefinition2Accessor, 
                 new Class[] { (schemaDefinition2AccessorClass == null ? (schemaDefinition2AccessorClass = classForName("com.zallador.tamino.db.api.accessor.TSchemaDefinition2Accessor")) : schemaDefinition2AccessorClass), 
                 (invalidatableAccessorClass == null ? (invalidatableAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TInvalidatableAccessor")) : invalidatableAccessorClass )});
      }

      return schemaDefinition2Accessor;
    }

   /**
    * Create an instance of <code>TSchemaDefinition3Accessor</code>
    * 
    * @param streamAccessor a tstreamAccessor object to be set.
    * @param responseBuilder the response builder to be used.
    *
    * @return an instance of <code>SchemaDefinition3Accessor</code>
    */

   public TSchemaDefinition3Accessor newSchemaDefinition3Accessor (
      TStreamAccessor streamAccessor, 
      TResponseBuilder responseBuilder)
   {
      TSchemaDefinition3Accessor schemaDefinition3Accessor = new TSchemaDefinition3AccessorImpl (streamAccessor, responseBuilder);

      if ( preference.useInvalidatableAccessorsIsEnabled())
      {

         schemaDefinition3Accessor = ( TSchemaDefinition3Accessor) 
             TInvalidatableAccessorProxy.newInstance( 
                 schemaDefinition3Accessor, 
                 new Class[] { (schemaDefinition3AccessorClass == null ? (schemaDefinition3AccessorClass = classForName("com.zallador.tamino.db.api.accessor.TSchemaDefinition3Accessor")) : schemaDefinition3AccessorClass), 
                 (invalidatableAccessorClass == null ? (invalidatableAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TInvalidatableAccessor")) : invalidatableAccessorClass) });
      }

      return schemaDefinition3Accessor;
   }


   /**
    * Create a System Accessor for execution of administrative
    * and managenment tasks on the Tamino system.
    *
    * @param invocation the transport mechanism to be used.
    * @param responseBuilder the response builder to be used.
    * @return a new <code>SystemAccessor</code>.
    */
   public TSystemAccessor newSystemAccessor(
      TInvocation invocation, 
      TResponseBuilder responseBuilder)
   {
      TSystemAccessor systemAccessor = new TSystemAccessorImpl ( invocation, responseBuilder);

      if ( preference.useInvalidatableAccessorsIsEnabled())
      {
         systemAccessor = ( TSystemAccessor) 
             TInvalidatableAccessorProxy.newInstance( 
                 systemAccessor, 
                 new Class[] { (systemAccessorClass == null ? (systemAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TSystemAccessor")) : systemAccessorClass) , 
                 (invalidatableAccessorClass == null ? (invalidatableAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TInvalidatableAccessor")) : invalidatableAccessorClass )});
      }

      return systemAccessor;
   }

   /**
    * Creates a new generic accessor which can perform all kinds of commands raw.
    * 
    * @param accessLocation collection to be set.
    * @param invocation the transport mechanism to be used.
    * @param responseBuilder the response builder to be used.
    * @return a new <code>GenericAccessor</code>.
    */
   public TGenericAccessor newGenericAccessor(
      TAccessLocation accessLocation, 
      TInvocation invocation,
      TResponseBuilder responseBuilder)
   {
      TGenericAccessor genericAccessor = null;
      genericAccessor = new TGenericAccessorImpl( accessLocation, invocation, responseBuilder);      
      
      if ( preference.useInvalidatableAccessorsIsEnabled())
      {
         genericAccessor = ( TGenericAccessor) 
             TInvalidatableAccessorProxy.newInstance( 
                 genericAccessor, 
                 new Class[] { ( genericAccessorClass == null ? (genericAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TGenericAccessor")) : genericAccessorClass), 
                               ( invalidatableAccessorClass == null ? (invalidatableAccessorClass = classForName("com.zallador.tamino.db.api.accessor.TInvalidatableAccessor")): invalidatableAccessorClass) });
      }
      return genericAccessor;
   }
   
   private static TAccessorFactory singleton = null;
    
   private TPreference preference = null;

   static Class nonXMLObjectAccessorClass      = null;
   static Class invalidatableAccessorClass     = null;
   static Class streamAccessorClass            = null;
   static Class xmlObjectAccessorClass         = null;
   static Class schemaDefinition2AccessorClass = null;
   static Class schemaDefinition3AccessorClass = null;
   static Class systemAccessorClass            = null;
   static Class genericAccessorClass           = null;
   
   /**
    * Loads a class by name, turning a missing class into a
    * <code>NoClassDefFoundError</code>.
    * 
    * @param className name of requested class
    * 
    * @return the found class
    */
   static Class classForName(String className)
   {
      Class result = null;
      
      try 
      {
         result = Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
      
      return result;
   }

}
