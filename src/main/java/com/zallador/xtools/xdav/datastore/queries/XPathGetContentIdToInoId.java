package com.zallador.xtools.xdav.datastore.queries;

/**
 * represents a path query, which returns a contentId
 * here are templates for 2 parameters defined
 * initialize an object by setParameter(<pos of ?>, <value of ?>) or via the 
 * constructor
 */
public class XPathGetContentIdToInoId extends XPathExpression {
    
    private static final String XPATH = 
    	"?[@ino:id=\"?\"]/descriptorList/descriptor/propertyList/"
    	+"nodeProperty[@name=\"xdavContentId\"]";
    
    public XPathGetContentIdToInoId() {
        super(XPATH,"?");
    }
    
    public XPathGetContentIdToInoId( String collection, String ino_id ) {
        this();
        setParameter(0,collection);
        setParameter(1,ino_id);
    }
}
