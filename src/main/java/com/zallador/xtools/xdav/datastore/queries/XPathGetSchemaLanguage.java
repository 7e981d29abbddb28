/*
 * Holds a one-slot query matching schema-info collection name attributes equal to the given
 * collection, which is quote-masked because its slot sits between quotes.
 */
package com.zallador.xtools.xdav.datastore.queries;

public class XPathGetSchemaLanguage extends XPathExpression {
    private static final String XPATH = 
            "/xs:schema/xs:annotation/xs:appinfo/"+
            		"tsd:schemaInfo/tsd:collection/@name[.=\"?\"]";
    
    public XPathGetSchemaLanguage() {
        super(XPATH,"?");
    }
    public XPathGetSchemaLanguage( String collection ) {
        this();
        setParameter(0,collection);
    }
}
