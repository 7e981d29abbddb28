package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for getting the uri of all directories
 * must be initialized by setParameter(<param no>,<value>), e.g.
 *    query.setParameter(0,collection);
 */
public class XPathGetUrisOfDirs extends XPathExpression {
    private static final String XPATH = 
    	    "/?[descriptorList/descriptor/propertyList/nodeProperty=\"<collection/>\"]"
    	+"/@uri";
    
    public XPathGetUrisOfDirs() {
        super(XPATH,"?");
    }
    public XPathGetUrisOfDirs( String collection ) {
        this();
        setParameter(0,collection);
    }

}
