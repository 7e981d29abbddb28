package com.zallador.xtools.xdav.datastore.queries;

/**
 * query for getting the specified xdav specific schema
 * must be initialized by setParameter(<param no>,<value>), e.g.
 *    query.setParameter(0,schemaName);
 */
public class XPathGetInoXdavSchema extends XPathExpression {
    private static final String XPATH =
        	  "ino:collection [@ino:name=\"xdav:metadata\"]"
        	+ "/ino:doctype [@ino:name=\"?\"]";
	
    public XPathGetInoXdavSchema() {
        super(XPATH,"?");
    }
    public XPathGetInoXdavSchema( String schemaName ) {
        this();
        setParameter(0,schemaName);
    }
}
