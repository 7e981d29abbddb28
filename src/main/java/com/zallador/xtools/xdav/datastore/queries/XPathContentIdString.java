package com.zallador.xtools.xdav.datastore.queries;

/**
 * represents a path query, which returns a contentId
 * here are templates for 2 parameters defined
 * initialize an object by setParameter(<pos of ?>, <value of ?>) or via the 
 * constructor
 */
public class XPathContentIdString extends XPathExpression {
    
    private static final String XPATH = 
    	"?/descriptorList/descriptor/propertyList"
    	+"[nodeProperty/@name=\"xdavContentId\" and nodeProperty=\"?\""
    	+"]";
    
    public XPathContentIdString() {
        super(XPATH,"?");
    }
    
    public XPathContentIdString( String collection, String contentId ) {
        this();
        setParameter(0,collection);
        setParameter(1,contentId);
    }
}
