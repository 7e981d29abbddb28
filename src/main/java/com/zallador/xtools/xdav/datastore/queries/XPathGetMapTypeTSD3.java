package com.zallador.xtools.xdav.datastore.queries;

/**
 * The doctype of a TSD3 schema in a collection, queried in ino:collection; a nonXML child marks
 * a non-XML doctype.
 */
public class XPathGetMapTypeTSD3 extends XPathExpression {
    private static final String XPATH = 
            "/xs:schema/xs:annotation/xs:appinfo/"+
            		"tsd:schemaInfo [tsd:collection/@name=\"?\"]/tsd:doctype [@name=\"?\"]";
    
    public XPathGetMapTypeTSD3() {
        super(XPATH,"?");
    }
    public XPathGetMapTypeTSD3( String collection, String schemaName ) {
        this();
        setParameter(0,collection);
        setParameter(1,schemaName);
    }
}
