/*
 * A Slide StandardStore that saves its namespace access token and parameters. If the standard
 * initialization fails, it puts one XUnavailableStore in every child store role, so the store
 * still exists but answers through that placeholder. initialize may run only once. setParameters
 * must run first for its parameters to reach the fallback store. The getters expose the inherited
 * namespace, scope and node store, and the saved token.
 */
package com.zallador.xtools.xdav.util;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XGlobals;

import java.util.Hashtable;

import org.apache.slide.common.Namespace;
import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.Scope;
import org.apache.slide.common.Service;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.store.StandardStore;

public class XAdministrationStore extends StandardStore implements XGlobals{

  private static final String LOGNAME = LoggerUtil.getThisClassName() ;
  private static final String CLASSNAME = (new ClassName(LOGNAME)).getPlainName() ;

  private static Logger logger = LoggerFactory.getLogger(LOGNAME); 

  /**
   * Set before super.initialize runs, so even a failed initialization counts and a second call is
   * refused.
   */
  protected boolean                 initialized = false;
  /**
   * Parameters from the last successful setParameters call, passed to the fallback store; null if
   * setParameters never ran.
   */
  private Hashtable parameters  = null;
  protected NamespaceAccessToken    nsaToken = null;

  public XAdministrationStore() {
    if(logger.isLoggable(Level.FINE)){
      logger.entering(CLASSNAME,"<init>");
    }

    if(logger.isLoggable(Level.FINE)){
      logger.exiting(CLASSNAME,"<init>");
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  public Namespace getNamespace(){
    return namespace;
  }

  public Scope getScope(){
    return scope;
  }

  /**
   * After a failed initialization this is the XUnavailableStore.
   */
  public Service getChildStore(){
    return nodeStore;
  }

  public void initialize(NamespaceAccessToken nsaToken) 
  throws ServiceInitializationFailedException {
    if(logger.isLoggable(Level.FINE)){
      logger.entering(CLASSNAME,"initialize", new Object[] {nsaToken});
    }
    
    
    
    if (initialized) {

      throw new ServiceInitializationFailedException(this, "Already initialized");

    }

    this.nsaToken = nsaToken;

    // Marking the store first means the fallback branch below also leaves it initialized.
    initialized = true;

    try{
      super.initialize(nsaToken);
    }catch (ServiceInitializationFailedException e){
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("Store " + getName() + " could not be initialized. Reason: " + e.getMessage());
      }

      // Replaces the resource managers collected so far with an empty array.
      resourceManagers = new Service[0];
      
      XUnavailableStore store;
      
      store = new XUnavailableStore(e.getMessage());
      
      // The same placeholder object fills all six child store roles.
      setNodeStore(store);
      setSecurityStore(store);
      setLockStore(store);
      setRevisionDescriptorsStore(store);
      setRevisionDescriptorStore(store);
      setContentStore(store);            
      
      // The fallback gets the same token, plus this store's scope and namespace, so it covers the
      // same paths.
      store.initialize(nsaToken);
      store.setScope(scope);
      store.setNamespace(namespace);
      // Parameter errors from the fallback are dropped, so initialize still returns normally.
      try {
        store.setParameters(parameters);
      } catch (ServiceParameterErrorException e1) {
      } catch (ServiceParameterMissingException e1) {
      }
   
    }


    if(logger.isLoggable(Level.FINE)){
      logger.exiting(CLASSNAME,"initialize");
    }
  }


  public void setParameters(Hashtable parameters) 
  throws ServiceParameterErrorException, ServiceParameterMissingException {

    if(logger.isLoggable(Level.FINE)){
      logger.entering(CLASSNAME,"setParameters",new Object[] {parameters});
    }

    // The superclass runs first, so if it throws, the saved parameters keep their previous value.
    super.setParameters(parameters);

    this.parameters = parameters;

    if(logger.isLoggable(Level.FINE)){
      logger.exiting(CLASSNAME,"setParameters");
    }
  }


  /**
   * null until initialize has run.
   */
  public NamespaceAccessToken getNamespaceAccessToken() {


    return nsaToken;
  }


}
