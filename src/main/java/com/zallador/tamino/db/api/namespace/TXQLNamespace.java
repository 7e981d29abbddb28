package com.zallador.tamino.db.api.namespace;

public class TXQLNamespace implements TNamespace
{

  ///////////////////////////////////////////////////////////////////
  // The name of the namespace prefix
  ///////////////////////////////////////////////////////////////////
  public final static String PREFIX = "xql";

  ///////////////////////////////////////////////////////////////////
  // The URL of the namespace
  ///////////////////////////////////////////////////////////////////
  public final static String URI = "http://metalab.unc.edu/xql/";

  ///////////////////////////////////////////////////////////////////
  // The elements and attributes of the namespace
  ///////////////////////////////////////////////////////////////////
  public final static TNamespaceObject QUERY = new TXQLObject(
    "query",
    TNamespaceObject.ELEMENT_TYPE);
  public final static TNamespaceObject RESULT = new TXQLObject(
    "result",
    TNamespaceObject.ELEMENT_TYPE);

  ///////////////////////////////////////////////////////////////////
  // To make the object singular
  ///////////////////////////////////////////////////////////////////
  private static TXQLNamespace singleton = null;

  ///////////////////////////////////////////////////////////////////
  //
  // Method: The user should use this method to get the single
  //         instance of the object
  ///////////////////////////////////////////////////////////////////
  public static TNamespace getInstance()
  {
    if (singleton == null) singleton = new TXQLNamespace();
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
  protected TXQLNamespace()
  {
    super();
  }

  ///////////////////////////////////////////////////////////////////
  //
  // Nested Class: The very object for the Tamino TXQLNamespace
  ///////////////////////////////////////////////////////////////////
  protected static class TXQLObject extends TNamespaceObject
  {

    private String prefixedName = "";

    ///////////////////////////////////////////////////////////////////////////
    //
    // Method: Specified from the TNamespaceObject Interface
    ///////////////////////////////////////////////////////////////////////////
    public String getQualifiedName()
    {
      return prefixedName;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Constructor with a given namespace object name (unqualified) and
    // its type(element, attribute). The qualified name (prefix+name) is
    // generated on-the-fly ....
    ///////////////////////////////////////////////////////////////////////////
    public TXQLObject(String nsObjName, String nsObjType)
    {
      super(nsObjName, nsObjType);
      this.prefixedName = PREFIX + ":" + getName();
    }
  }

}
