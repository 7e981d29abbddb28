package com.zallador.xtools.xdav.datastore.queries;

/**
 * represents a path query, which returns the contentIds
 * here is a template for 1 parameter defined
 * initialize an object by setParameter(<pos of ?>, <value of ?>) or via the 
 * constructor
 */
public class XPathContentIds extends XPathExpression {
    
    private static final String XPATH = 
    	"?/descriptorList/descriptor/propertyList"
    	+"/nodeProperty[@name=\"xdavContentId\"]";
    
    public XPathContentIds() {
        super(XPATH,"?");
    }
    
    public XPathContentIds( String collection ) {
        this();
        setParameter(0,collection);
    }
}
