package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for getting the uri of all documents
 * must be initialized by setParameter(<param no>,<value>), e.g.
 *    query.setParameter(0,collection);
 */
public class XPathGetUrisOfDocs extends XPathExpression {
    private static final String XPATH = 
    	    "/?[descriptorList/descriptor/propertyList"
        	+	"/nodeProperty[@name=\"resourcetype\" and not (text())]]"
    	+"/@uri";
    
    public XPathGetUrisOfDocs() {
        super(XPATH,"?");
    }
    public XPathGetUrisOfDocs( String collection ) {
        this();
        setParameter(0,collection);
    }
}
