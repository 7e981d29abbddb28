package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for getting an uri of a object description by ino_id
 * must be initialized by setParameter(<param no>,<value>), e.g.
 *    query.setParameter(0,collection);
 *    query.setParameter(1,ino_id);
 */
public class XPathGetInoId extends XPathExpression {
    private static final String XPATH = 
        	"?[@ino:id=\"?\"]/@uri";
	
    public XPathGetInoId() {
        super(XPATH,"?");
    }
    public XPathGetInoId( String collection, String ino_id ) {
        this();
        setParameter(0,collection);
        setParameter(1,ino_id);
    }
}
