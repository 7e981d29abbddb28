package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.common.TContractVerifier;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Dynamic proxy handler that forwards calls to an accessor until
 * <code>invalidate</code> has been called on it.
 */
public class TInvalidatableAccessorProxy implements InvocationHandler
{
   /**
    * 
    * @param accessor accessor for which this is a proxy
    */
   public TInvalidatableAccessorProxy(TAccessor accessor)
   {
      this.accessor = accessor;
   }
   
   
   /*
    * (non-Javadoc)
    * 
    * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method,
    *      java.lang.Object[])
    */
   public Object invoke(Object proxy, Method method, Object args[]) throws Throwable
   {
      Object result = null;
      String functionName = method.getName();

      TContractVerifier.precondition(isValid, "Accessor has been invalidated. Use no longer possible!");
      
      if ( functionName.equals("invalidate"))
      {
         isValid = false;
      }
      else
      {
         try
         {
            result = method.invoke( accessor, args);
         }
         catch ( java.lang.reflect.InvocationTargetException e)
         {
            throw e.getTargetException();
         }
      }

      return result;
   }
   
   /**
    * 
    * @param instance accessor to be wrapped by the proxy
    * @param interfaces interfaces to adapt this proxy instance to
    * @return the proxy instance
    */
   public static Object newInstance(TAccessor instance,
                                    Class[] interfaces )
   {
      return Proxy.newProxyInstance(
            instance.getClass().getClassLoader(), 
            interfaces,
            new TInvalidatableAccessorProxy( instance));
   }
      
   private boolean isValid = true;
   private TAccessor accessor = null;
   
   
}
