package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for getting the uris of the children of a directory
 * must be initialized by setParameter(<param no>,<value>), e.g.
 *    query.setParameter(0,collection);
 *    query.setParameter(1,uri);
 */
public class XPathGetChildrenOfDir extends XPathExpression {
    private static final String XPATH = 
        	"/?[@uri=\"?\"]"
        	+"/objectNode/children/childNode/@uriRef";
	
    public XPathGetChildrenOfDir() {
        super(XPATH,"?");
    }
    public XPathGetChildrenOfDir( String collection, String uri ) {
        this();
        setParameter(0,collection);
        setParameter(1,uri);
    }
}
