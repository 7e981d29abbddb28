package com.zallador.xtools.xdav.datastore.queries;

/**
 * represents a path query, which returns the getlastmodified property
 * here are templates for 2 parameters defined
 * initialize an object by setParameter(<pos of ?>, <value of ?>) or via the 
 * constructor
 */
public class XPathGetLastModified extends XPathExpression {
    
    private static final String XPATH = 
    	"?[@ino:id=\"?\"]/descriptorList/descriptor/propertyList/"
    	+"nodeProperty[@name=\"getlastmodified\"]";
    
    public XPathGetLastModified() {
        super(XPATH,"?");
    }
    
    public XPathGetLastModified( String collection, String ino_id ) {
        this();
        setParameter(0,collection);
        setParameter(1,ino_id);
    }
}
