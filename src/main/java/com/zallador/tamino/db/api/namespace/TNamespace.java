package com.zallador.tamino.db.api.namespace;

/**
 * Interface which specifies an object with XML name space. XML name spaces provides
 * a way to qualify names used in XML documents by associating them with name spaces
 * identified by <code>URI<code>. Namespaces are denoted by colon as part of prefix
 * of element type and attribute names. All namespaces in Tamino API obey this rule
 * and they provide <code>TNamespace</code> and <code>TNamespaceObject</code> classes
 * to access full (and simple hide names).
 *
 * @see TNamespaceObject
 */
public interface TNamespace
{
  /**
   * Return namespace prefix.
   *
   * @return prefix of the namespace.
   */
  public String getPrefix();

  /**
   * Return URI of the namespace.
   *
   * @return URI which identifies the namespace
   */
  public String getUri();

}
