package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for the uris of all descriptions in a collection
 *
 */
public class XPathGetUris extends XPathExpression {
    private static final String XPATH = "? /@uri";

   

    public XPathGetUris() {
        super(XPATH,"?");
    }
    public XPathGetUris( String collection ) {
        this();
        setParameter(0,collection);
    }
}
