package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for getting an uri of a object description by uri
 * must be initialized by setParameter(<param no>,<value>), e.g.
 *    query.setParameter(0,collection);
 *    query.setParameter(1,uri);
 */
public class XPathGetUri extends XPathExpression {
    private static final String XPATH = "?[@uri=\"?\"]/@uri";

    public XPathGetUri() {
        super(XPATH,"?");
    }
    public XPathGetUri( String collection, String uri ) {
        this();
        setParameter(0,collection);
        setParameter(1,uri);
    }
}
