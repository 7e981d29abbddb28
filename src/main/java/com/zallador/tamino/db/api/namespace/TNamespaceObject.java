package com.zallador.tamino.db.api.namespace;

/**
* Provides easy access for xml namespaces by defining some basic types as
* well as unqualified and qualified element or attribute names.
* 
*/
public abstract class TNamespaceObject
{

  private String name = "";
  private String type = "";

  public static final String ELEMENT_TYPE = "Element";
  public static final String ATTRIBUTE_TYPE = "Attribute";

  /**
   * Getter to access namespace object type. XML specifies two names spaces, element type 
   * names (besides root elements) and attribute names. By providing
   * specialized and general types, that maps this distinction to
   * <code>TNamsespaceObjects</code>.
   *
   * @return type of the given namespace object (normally "Element" or "Attribute")
   */
  public String getType()
  {
    return this.type;
  }

  /**
   * Unqualified access to the name space object.
   *
   * @return name of the namespace object without leading prefix.
   * @see #toString
   */
  public String getName()
  {
    return this.name;
  }

  /**
   * Qualified name of the namespace object. Normally consist of a prefix and a local name.
   * Notice: <code>toString()</code> returns this qualified name unless a subclass overrides it.
   *
   * @return qualified name witch leading prefix.
   * @see #toString
   */
  public abstract String getQualifiedName();

  /**
   * Returns flag which tigger if instance is a element type (<code>ELEMENT_TYPE</code>).
   *
   * @return <code>true</code> if instance is a element.
   */
  public boolean isElement()
  {
    return this.type.equals(ELEMENT_TYPE);
  }

  /**
   * Returns flag which tigger if instance is a attribute type (<code>ATTRIBUTE_TYPE</code>).
   *
   * @return <code>true</code> if instance is a attribute.
   */
  public boolean isAttribute()
  {
    return this.type.equals(ATTRIBUTE_TYPE);
  }

  /**
   * @return name of string representation of the namespace object
   */
  public String toString()
  {
    return getQualifiedName();
  }

  ///////////////////////////////////////////////////////////////////
  //
  //  Constructor with a given name and type
  ///////////////////////////////////////////////////////////////////
  public TNamespaceObject(String aName, String aType)
  {
    super();

    if (!aType.equals(ELEMENT_TYPE) && !aType.equals(ATTRIBUTE_TYPE))
      throw new IllegalArgumentException("Invalid namespace object type!");

    this.name = aName;
    this.type = aType;
  }

}
