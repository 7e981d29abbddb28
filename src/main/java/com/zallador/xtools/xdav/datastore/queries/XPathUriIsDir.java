package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for getting the uri of a directory
 * must be initialized by setParameter(<param no>,<value>), e.g.
 *    query.setParameter(0,collection);
 *    query.setParameter(1,uri);
 */
public class XPathUriIsDir extends XPathExpression {
    private static final String XPATH = 
        	"/?[@uri=\"?\" and descriptorList/descriptor/propertyList/nodeProperty="
				+"\"<collection/>\""
        	+"]"
        	+"/@uri";
    
    public XPathUriIsDir() {
        super(XPATH,"?");
    }
    public XPathUriIsDir( String collection, String uri ) {
        this();
        setParameter(0,collection);
        setParameter(1,uri);
    }
}
