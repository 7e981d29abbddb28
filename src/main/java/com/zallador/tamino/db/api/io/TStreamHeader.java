package com.zallador.tamino.db.api.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class contains header information for any Tamino input or 
 * result stream, such as session information and further header fields.
 */
public class TStreamHeader
{
  //////////////////////////////////////////////////////////
  //                                                      //
  // X prefixed properties                                //
  //                                                      //
  //////////////////////////////////////////////////////////

  /** Header field name for the doctype. */
  public static final String DOCTYPE = "X-API-Doctype";

  /** Header field name for the collection. */
  public static final String COLLECTION = "X-API-Collection";

  /** Header field name for the last modification. */
  public static final String LAST_MODIFIED = "X-API-LastModified";

  /** Header field name for the session id. */
  public static final String SESSION_ID = "X-INO-Sessionid";

  /** Header field name for the session key. */
  public static final String SESSION_KEY = "X-INO-Sessionkey";

  /**
   * Creates a TStreamHeader instance.
   */
  public TStreamHeader()
  {
    headerMap = new HashMap();
  }

  /**
   * Creates a TStreamHeader instance with initial parameters in given HashMap.
   *
   * @param headerMap map with name/value pairs which are set in the header
   */
  public TStreamHeader(HashMap headerMap)
  {
    this.headerMap = headerMap;
  }

  /**
   * Adds a property with name/value pair to the header.
   *
   * @param name name of the property.
   * @param value value of the property.
   */
  public void put(String name, String value)
  {
    headerMap.put(name, value);
  }

  /**
   * Removes property.
   *
   * @param name name of the property.
   */
  public void remove(String name)
  {
    headerMap.remove(name);
  }

  /**
   * Removes all additional properties (X-API- or X-INO-).
   */
  public void removeAdditional()
  {
    // iterate over a copy, as properties are removed from the map meanwhile
    Iterator iter = new ArrayList(getKeys()).iterator();
    while(iter.hasNext())
    {
      String key = (String) iter.next();
      if(key.startsWith("X-API-") || key.startsWith("X-INO-"))
      {
        remove(key);
      }
    }
  }

  /**
   * Returns a collection with all the property names which are set in the header.
   *
   * @return list of header property names in a collection
   */
  public Collection getKeys()
  {
    return headerMap.keySet();
  }

  /**
   * Returns a collection with all the property values which are set in the header.
   *
   * @return list of header property values
   */
  public Collection getValues()
  {
    return headerMap.values();
  }

  /**
   * Returns property values of the given name. It first trys to match the full property name
   * if there is no match then it tries to find a property name matching case-insensitively.
   *
   * @param key name of the property.
   * @return value of the given property of the first match of the property
   */
  public String getValue(String key)
  {
    String value = (String) headerMap.get(key);
    if(value == null)
    {
      Iterator propIter = getKeys().iterator();
      while(propIter.hasNext())
      {
        String tmpKey = (String) propIter.next();
        if(tmpKey.equalsIgnoreCase(key))
        {
          value = (String) headerMap.get(tmpKey);
          break;
        }
      }
    }

    return value;
  }


  public boolean containsKey(String key)
  {
    return headerMap.containsKey(key);
  }

  public boolean containsValue(String value)
  {
    return headerMap.containsValue(value);
  }

  /**
   * Returns header information data as string representation of the header map.
   *
   * @return string representation of the header
   */
  public String toString()
  {
    return headerMap.toString();
  }

  ///////////////////////////////////////////////////////
  //                                                   //
  // Fields                                            //
  //                                                   //
  ///////////////////////////////////////////////////////

  private HashMap headerMap = null;
}
