/*
 * Builds a TQuery from a template in which each placeholder marks one parameter slot. The
 * constructor scans the template once: it counts the slots, notes whether the template starts with
 * one, and notes which slots sit between double quotes. setParameter then fills the slots by their
 * left-to-right index, masking quotes for quoted slots. getTQuery splices the literal text and the
 * values together, optionally wrapping the result in ino:explain. Every slot must be set before
 * getTQuery is called, or it throws IllegalArgumentException naming the first unset index.
 */
package com.zallador.xtools.xdav.datastore.queries;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.xtools.xdav.util.ClassName;

import java.util.StringTokenizer;

/**
 * represents a simple InoXPath-query, where parameters are defined
 * with the "?"
 *
 */
public class XPathExpression {
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);
    
    /**
     * Selects how getTQuery wraps the built query: not at all, or inside ino:explain with no mode,
     * with "tree", or with "path" as the second argument.
     */
    private final static int NORMAL_QUERY = 0;
    private final static int INO_EXPLAIN_QUERY = 1;
    private final static int INO_EXPLAIN_TREE_QUERY = 2;
    private final static int INO_EXPLAIN_PATH_QUERY = 3;
    
    protected String template;
    protected String placeholder;
    private int numberOfParameters = -1;
    private String[] parameters;
    private boolean[] quotedParameters;
    private boolean startsWithParam = false;
    
    
    public XPathExpression( String template, String placeholder ) {
        this.template = template;
        this.placeholder = placeholder;
        // Each pass searches from pos and moves pos just past the first character of the match. On
        // a failed search indexOf gives -1, so pos becomes 0 and the loop ends, and the count,
        // which starts at -1, equals the number of matches. For "?[@uri=\"?\"]/@uri", pos goes 1,
        // 9, 0, giving 2 slots.
        int pos=0;
        do {
            
            pos=template.indexOf(placeholder,pos)+1;
            if (pos==1) {
                startsWithParam = true;
            }
            numberOfParameters++;            
        } while (pos!=0);
        parameters = new String[numberOfParameters];
        quotedParameters = new boolean[numberOfParameters];
        int index = template.indexOf(placeholder);
        for (int i = 0; i < numberOfParameters && index >= 0; i++) {
            int end = index + placeholder.length();
            // A slot is quoted only when the characters directly before and after it are both
            // double quotes, as in =\"?\".
            quotedParameters[i] = index > 0 && end < template.length()
                && template.charAt(index - 1) == '"'
                && template.charAt(end) == '"';
            index = template.indexOf(placeholder, end);
        }
    }
    
    public XPathExpression( String template ) {
        this(template,"?");
    }
    
    public void setParameter( int pos, String value ) {
        setParameter(pos,value,false);
    }
    public void setParameter( int pos, String value, boolean mask ) {
        // A null value is stored unmasked and only makes getTQuery throw later.
        if(mask || (quotedParameters[pos] && value != null)) {
            value = mask(value);
        }
        parameters[pos] = value;
    }
    
    // replaces every double quote by &quot;
    private String mask(String value) {
        String result = new String();
        // Double quotes are returned as tokens of their own, so a"b becomes a&quot;b.
        StringTokenizer st = new StringTokenizer(value,"\"",true);
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("\"")) {
                result+="&quot;";
            } else {
                result += token;
            }
        }
        
        return result;
    }
    
    public TQuery getTQuery() {
        return getTQuery(NORMAL_QUERY);
    }
    
    public TQuery getTQueryWithInoExplain() {
        return getTQuery(INO_EXPLAIN_QUERY);
    }
    
    public TQuery getTQueryWithInoExplainPath() {
        return getTQuery(INO_EXPLAIN_PATH_QUERY);
    }
    
    public TQuery getTQueryWithInoExplainTree() {
        return getTQuery(INO_EXPLAIN_TREE_QUERY);
    }
    
    private TQuery getTQuery(int type) {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME,"getTQuery",new Object[]{new Integer(type)});
        }
        StringBuffer sb = new StringBuffer();
        // Every character of placeholder is a delimiter and empty tokens are skipped, so the
        // tokens are the literal pieces between slots. Each piece is followed by the next value
        // while any slots remain, which also fills a slot at the very end.
        StringTokenizer st = new StringTokenizer(template,placeholder);
        int paramNo = 0;
        // A leading slot has no text before it. For example, "? [@uri=\"?\"]" with values c and u
        // yields c, " [@uri=\"", u, "\"]".
        if( startsWithParam ) {
            if (parameters[paramNo]!=null) {
                sb.append(parameters[paramNo++]);
            } else {
                throw new IllegalArgumentException("parameter "+paramNo+ " not set");
            }
        }
        
        while(st.hasMoreTokens())
        {
            sb.append(st.nextToken());
            if (paramNo<numberOfParameters) {
                if (parameters[paramNo]!=null) {
                    sb.append(parameters[paramNo++]);
                } else {
                    throw new IllegalArgumentException("parameter "+paramNo+ " not set");
                }
            }
        }
        
        // For example, a query q becomes ino:explain(q) for the plain explain type and
        // ino:explain(q,"path") for the path type.
        if (type!=NORMAL_QUERY) {
            sb.insert(0,"ino:explain(");
            if (type == INO_EXPLAIN_PATH_QUERY) {
                sb.append(",\"path\"");
            } else if (type == INO_EXPLAIN_TREE_QUERY) {
                sb.append(",\"tree\"");
            }
            sb.append(")");
        }
        
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME,"getTQuery",sb.toString());
        }
        
        return TQuery.newInstance(sb.toString());

    }
    
 

}
