package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for getting an object description
 * by uri
 * must be initialized by setParameter(<param no>,<value>), e.g.
 *    query.setParameter(0,collection);
 *    query.setParameter(1,uri,true);
 */
public class XPathGetDescByUri extends XPathExpression {
    private static final String XPATH = "? [@uri=\"?\"]";

    public XPathGetDescByUri() {
        super(XPATH,"?");
    }
    public XPathGetDescByUri( String collection, String uri ) {
        this();
        setParameter(0,collection);
        setParameter(1,uri,true);
    }
}
