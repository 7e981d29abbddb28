/*
 * Holds a one-slot query for the doctypes of the named ino:collection. The slot is quoted, so
 * setParameter masks any double quotes in the name.
 */
package com.zallador.xtools.xdav.datastore.queries;

public class XPathGetSchemas extends XPathExpression {
    private static final String XPATH = 
        	"ino:collection [@ino:name=\"?\"]/ino:doctype";
	
    public XPathGetSchemas() {
        super(XPATH,"?");
    }
    public XPathGetSchemas( String collectionName ) {
        this();
        setParameter(0,collectionName);
    }
}
