package com.zallador.xtools.xdav.datastore.queries;

/**
 * The nodes with a map type of a doctype in a TSD2 schema, queried in ino:collection.
 */
public class XPathGetMapType extends XPathExpression {
    private static final String XPATH = 
            "ino:collection [@ino:name=\"?\"]/ino:doctype [@ino:name=\"?\"]/ino:node [@ino:map-type]";
    
    public XPathGetMapType() {
        super(XPATH,"?");
    }
    public XPathGetMapType( String collection, String schemaName ) {
        this();
        setParameter(0,collection);
        setParameter(1,schemaName);
    }
}
