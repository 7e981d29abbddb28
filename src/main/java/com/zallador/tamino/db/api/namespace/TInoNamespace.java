/*
 * Defines the fixed prefix, URI and named element and attribute constants of one XML namespace,
 * and hands out one shared instance of it. Each constant is a nested TInoObject built when the
 * class loads. Its constructor passes the name and type to TNamespaceObject, which throws for any
 * type other than element or attribute, and then stores the prefix, a colon and the name as the
 * qualified name. getPrefix and getUri return the static constants, so every instance, subclass
 * instances included, reports the same values unless a subclass overrides them.
 */
package com.zallador.tamino.db.api.namespace;

public class TInoNamespace implements TNamespace
{

  ///////////////////////////////////////////////////////////////////
  // The name of the namespace prefix
  ///////////////////////////////////////////////////////////////////
  public final static String PREFIX = "ino";

  ///////////////////////////////////////////////////////////////////
  // The URL of the namespace
  ///////////////////////////////////////////////////////////////////
  public final static String URI = "http://namespaces.zallador.com/tamino/response2";

  ///////////////////////////////////////////////////////////////////
  // The elements and attributes of the namespace
  ///////////////////////////////////////////////////////////////////

  public static final TNamespaceObject QUANTITY = new TInoObject("quantity", TNamespaceObject.ATTRIBUTE_TYPE);
  /**
   * Attribute constants keep the prefix in their qualified name and in toString, so QUANTITY gives
   * ino:quantity; TInoObject has no toString override that drops the prefix for attributes.
   */
  public static final TNamespaceObject POSITION = new TInoObject("position", TNamespaceObject.ATTRIBUTE_TYPE);

  /**
   * Element and attribute constants are mixed in this list; isElement and isAttribute on each
   * object, not its place here, tell which kind it is.
   */
  public static final TNamespaceObject CURRENT = new TInoObject("current", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject HANDLE = new TInoObject("handle", TNamespaceObject.ATTRIBUTE_TYPE);
  public static final TNamespaceObject COLLECTION = new TInoObject("collection", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject DOCTYPE = new TInoObject("doctype", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject DOCNAME = new TInoObject("docname", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject NODE = new TInoObject("node", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject ID = new TInoObject("id", TNamespaceObject.ATTRIBUTE_TYPE);
  public static final TNamespaceObject NAME = new TInoObject("name", TNamespaceObject.ATTRIBUTE_TYPE);

  /**
   * These constants only name parts of a response; nothing in this class parses or checks
   * documents against them.
   */
  public static final TNamespaceObject RESPONSE = new TInoObject("response", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject MESSAGE = new TInoObject("message", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject RETURN_VALUE = new TInoObject("returnvalue", TNamespaceObject.ATTRIBUTE_TYPE);
  public static final TNamespaceObject MESSAGE_LINE = new TInoObject("messageline", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject SUBJECT = new TInoObject("subject", TNamespaceObject.ATTRIBUTE_TYPE);
  public static final TNamespaceObject MESSAGE_TEXT = new TInoObject("messagetext", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject CODE = new TInoObject("code", TNamespaceObject.ATTRIBUTE_TYPE);
  public static final TNamespaceObject CURSOR = new TInoObject("cursor", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject FIRST = new TInoObject("first", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject LAST = new TInoObject("last", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject NEXT = new TInoObject("next", TNamespaceObject.ELEMENT_TYPE);
  /**
   * The field name and the local name differ here: PREVIOUS has the local name prev, so its
   * qualified name is ino:prev.
   */
  public static final TNamespaceObject PREVIOUS = new TInoObject("prev", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject HREF = new TInoObject("href", TNamespaceObject.ATTRIBUTE_TYPE);

  public static final TNamespaceObject SESSION_INFO = new TInoObject("sessioninfo", TNamespaceObject.ELEMENT_TYPE);

  /**
   * Both are attributes, giving ino:sessionid and ino:sessionkey; these are separate from the
   * X-INO- header field names kept in TStreamHeader.
   */
  public static final TNamespaceObject SESSION_ID = new TInoObject("sessionid", TNamespaceObject.ATTRIBUTE_TYPE);
  public static final TNamespaceObject SESSION_KEY = new TInoObject("sessionkey", TNamespaceObject.ATTRIBUTE_TYPE);

  public static final TNamespaceObject OBJECT = new TInoObject("object", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject REQUEST = new TInoObject("request", TNamespaceObject.ELEMENT_TYPE);
  /**
   * The hyphen in the local name is kept as it is, giving ino:request-type.
   */
  public static final TNamespaceObject REQUEST_TYPE = new TInoObject("request-type", TNamespaceObject.ATTRIBUTE_TYPE);
  public static final TNamespaceObject DIAGNOSE = new TInoObject("diagnose", TNamespaceObject.ELEMENT_TYPE);
  public static final TNamespaceObject UNIT = new TInoObject("unit", TNamespaceObject.ATTRIBUTE_TYPE);

  ///////////////////////////////////////////////////////////////////
  // To make the object singular
  ///////////////////////////////////////////////////////////////////
  private static TInoNamespace singleton = new TInoNamespace();

  ///////////////////////////////////////////////////////////////////
  //
  // Method: The user should use this method to get the single
  //         instance of the object
  ///////////////////////////////////////////////////////////////////
  public static TNamespace getInstance()
  {
    // The instance is created eagerly by the static initializer when the class loads, so unlike
    // the lazy getInstance of TSDNamespace this needs no null check or lock.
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
    // Returns the static constant; a subclass that overrides this does not change the qualified
    // names of the TInoObject constants.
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
  protected TInoNamespace()
  {
    // Protected, so code outside this package can create further instances only through a
    // subclass; getInstance still returns the base instance.
    super();
  }

  ///////////////////////////////////////////////////////////////////
  //
  // Nested Class: The very object for the Tamino InoNamespace
  ///////////////////////////////////////////////////////////////////
  protected static class TInoObject extends TNamespaceObject
  {

    /**
     * Empty until the constructor fills it with the prefix, a colon and the local name.
     */
    private String prefixedName = "";

    ///////////////////////////////////////////////////////////////////////////
    //
    // Method: Specified from the TNamespaceObject Interface
    ///////////////////////////////////////////////////////////////////////////
    public String getQualifiedName()
    {
      // Returns the value fixed at construction, so no prefix lookup happens on each call.
      return prefixedName;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Constructor with a given namespace object name (unqualified) and
    // its type(element, attribute). The qualified name (prefix+name) is
    // generated on-the-fly ....
    ///////////////////////////////////////////////////////////////////////////
    public TInoObject(String nsObjName, String nsObjType)
    {
      // The superclass constructor checks the type first, so an invalid type throws before the
      // prefixed name is built.
      super(nsObjName, nsObjType);
      // Uses the static PREFIX rather than getPrefix(), so an overriding subclass does not change
      // these names; for example the name handle becomes ino:handle.
      this.prefixedName = PREFIX + ":" + getName();
    }
  }

}
