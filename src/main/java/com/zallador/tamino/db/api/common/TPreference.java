/*
 * Keeps library-wide settings in a lazily created singleton map, seeded with a utf-8 encoding and
 * the DOM object model as defaults. Lookups check JVM system properties first, so a system
 * property with the same key overrides the map, and the typed getters cast whatever comes back.
 * Setters write only to the map, so a system property still wins over them. The map is a plain
 * HashMap; only getInstance is synchronized.
 */
package com.zallador.tamino.db.api.common;

import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;

import java.util.HashMap;

public class TPreference {
  private static TPreference singleton = null;

  /**
   * Runs once, from getInstance. The defaults stored here are what get returns when no system
   * property of the same name exists.
   */
  private TPreference() {
    preferences = new HashMap();

    set( ENCODING, new String("utf-8"));
    set( DEFAULT_OBJECT_MODEL, TDOMObjectModel.getInstance());
  }

  public static synchronized TPreference getInstance() {
    if ( singleton == null)
      singleton = new TPreference();

    return singleton;
  }

  public Object get( String property) {
    // A system property value is always a String. A DEFAULT_OBJECT_MODEL system property therefore
    // makes getDefaultObjectModel return that String rather than a model instance.
    Object returnValue = System.getProperty( property);
    if ( returnValue == null)
      returnValue = preferences.get( property);
    
    return returnValue;
  }

  public String getEncoding() {
    return (String) get( ENCODING);
  }
  
  public Object getDefaultObjectModel() {
    return get( DEFAULT_OBJECT_MODEL);
  }
  
  public int getDefaultBufferSize() {
    // A fixed value that is not looked up in the properties.
    return 5120;
  }

  public String getInvocationModifier()
  {
    return (String) get( INVOCATION_MODIFIER);
  }
  
  public void setInvocationModifier(String modifier)
  {
  	set(INVOCATION_MODIFIER, modifier);
  }
      
  
  public boolean useInvalidatableAccessorsIsEnabled() {
  	String useAccessors = (String) get(USE_INVALIDATABLE_ACCESSORS);
  	// Boolean.valueOf yields true only for "true" in any letter case; an unset key gives null and
  	// so false.
  	return Boolean.valueOf(useAccessors).booleanValue();
  }
  
  public void setUseInvalidatableAccessorsIsEnabled(boolean flag)
  {
  	set(USE_INVALIDATABLE_ACCESSORS, String.valueOf(flag));
  }
      
  
  private void set( String property, Object value) {
    preferences.put( property, value);
  }
 
  private HashMap preferences = null;

  public static final String ENCODING = "com.zallador.tamino.db.api.io.Encoding";
  public static final String DEFAULT_OBJECT_MODEL = "com.zallador.tamino.db.api.objectModel.DefaultObjectModel";
  public static final String USE_INVALIDATABLE_ACCESSORS = "com.zallador.tamino.db.api.accessor.useInvalidatableAccessors";
  public static final String INVOCATION_MODIFIER = "com.zallador.tamino.db.api.invocation.invocationModifier";
}
