package com.zallador.tamino.db.api.namespace;

public class TSDNamespace implements TNamespace
{

  ///////////////////////////////////////////////////////////////////
  // The name of the namespace prefix
  ///////////////////////////////////////////////////////////////////
  public final static String PREFIX = "tsd";

  ///////////////////////////////////////////////////////////////////
  // The URL of the namespace
  ///////////////////////////////////////////////////////////////////
  public final static String URI = "http://namespaces.zallador.com/tamino/TaminoSchemaDefinition";

  ///////////////////////////////////////////////////////////////////
  // The elements and attributes of the namespace
  ///////////////////////////////////////////////////////////////////
  public final static TNamespaceObject SCHEMA_INFO = new TSDObject("schemaInfo", TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject SCHEMA_NAME = new TSDObject("schemaName", TNamespaceObject.ATTRIBUTE_TYPE);
  public final static TNamespaceObject ADMIN_INFO = new TSDObject("adminInfo", TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject COLLECTION = new TSDObject("collection", TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject DOCTYPE = new TSDObject("doctype", TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject NAME = new TSDObject(

  "name", TNamespaceObject.ATTRIBUTE_TYPE);
  public final static TNamespaceObject LOGI_DOCTYPE = new TSDObject(

  "logiDoctype", TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject READ = new TSDObject(

  "read", TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject INSERT = new TSDObject(

  "insert", TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject UPDATE = new TSDObject(

  "update", TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject DELETE = new TSDObject(

  "delete", TNamespaceObject.ELEMENT_TYPE);

  ///////////////////////////////////////////////////////////////////
  // To make the object singular
  ///////////////////////////////////////////////////////////////////
  private static TSDNamespace singleton = null;

  ///////////////////////////////////////////////////////////////////
  //
  // Method: The user should use this method to get the single
  //         instance of the object
  ///////////////////////////////////////////////////////////////////
  synchronized public static TNamespace getInstance()
  {
    if (singleton == null)
    {
      singleton = new TSDNamespace();
    }
    return singleton;
  }

  ///////////////////////////////////////////////////////////////////
  //
  // Method: Specified from the TNamespace Interface
  //         Classes can be derived from this one and may specify a
  //         different behaviour, therefore the methods should be
  //         overwritten if required
  ///////////////////////////////////////////////////////////////////
  public String getPrefix()
  {
    return PREFIX;
  }

  public String getUri()
  {
    return URI;
  }

  ///////////////////////////////////////////////////////////////////
  //
  // Constructor: protected so it cannot be instantiated from outside
  //              (classes derived can call the method explicitly)
  ///////////////////////////////////////////////////////////////////
  protected TSDNamespace()
  {
    super();
  }

  ///////////////////////////////////////////////////////////////////
  //
  // Nested Class: The very object for the Tamino TSDNamespace
  ///////////////////////////////////////////////////////////////////
  protected static class TSDObject extends TNamespaceObject
  {

    private String prefixedName = "";
    private String localName = "";

    ///////////////////////////////////////////////////////////////////////////
    //
    // Method: Specified from the TNamespaceObject Interface
    ///////////////////////////////////////////////////////////////////////////
    public String getQualifiedName()
    {
      return prefixedName;
    }

    public String toString()
    {
      if (isElement()) return prefixedName;
      else return getName();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Constructor with a given namespace object name (unqualified) and
    // its type(element, attribute). The qualified name (prefix+name) is
    // generated on-the-fly ....
    ///////////////////////////////////////////////////////////////////////////
    public TSDObject(String nsObjName, String nsObjType)
    {
      super(nsObjName, nsObjType);
      this.prefixedName = PREFIX + ":" + getName();
    }
  }

}
