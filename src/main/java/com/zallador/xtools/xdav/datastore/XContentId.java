/*
 * Identifies stored content by an id and a schema and keeps a single string form of both, so the
 * identifier can travel as text and be parsed back. The form is id@schema. Non-XML content with a
 * real schema gets @*nonXML* appended, the schema xdav_nonXML alone marks non-XML content, and
 * *empty* by itself stands for a resource without content. The part constructors build this form
 * through createStringRepresentation, the string constructor parses it, and toString returns it
 * unchanged, so parsing the result of toString restores the same id, schema and XML flag.
 */
package com.zallador.xtools.xdav.datastore;

import com.zallador.xtools.xdav.common.XGlobals;

import java.util.StringTokenizer;

/**
 * XContentId is the identifier of the content provided by Tamino. It consist
 * of the unique Tamino contentId and associated schema definition table name.
 * The string representation of a XContentId is formed by combining these two
 * strings separated by a delimiting '@'.
 * 
 * This class is basically a substitute for tamino's TContentIdentifier which 
 * cannot be serialized.  
 */
public class XContentId {
    
    /**
     * Internal representation of the XML identifier.
     */    
    private String id; 
    
    /**
     * Internal representation of the XML schema of the actual contentId.
     */
    private String schema;
    
    /**
     * Internal representation of the <code>XContentId</code>.
     */    
    private String stringRepresentation;
    
    /**
     * <code>True</code> if a given content item is "empty", i.e. a resource
     * stored without content.
     * 
     * "*empty*" is defined to be the string representation of empty content.
     */
    private boolean isEmptyContent = false;
    
    /**
     * <code>True</code> if a given content item is an XML document, 
     * <code>False</code> otherwise.
     */
    private boolean isXml = true;
    
    /**
     * Used for two purposes: 
     *  - Constructing the <code>XContentId</code> object's internal
     *    string representation.
     *  - Parsing the string representation.
     */
    private static final String DELIM = "@";
    
    /**
     * 
     * The string representation for empty content.
     * 
     * 
     */
    private static final String EMPTY_CONTENT = "*empty*";

    /**
     * Additional tag to distinguish between schema id of XML document and 
     * nonXML content. Non-XML content with a real schema is denoted by 
     * 
     * <id>@<schema>@*nonXML*
     * 
     */
    private static final String NON_XML = "*nonXML*";
    
    /**
     * Constructs an <code>XContentId</code> object given a content id and the
     * corresponding schema.
     * 
     * @param id
     * @param schema
     */
    public XContentId(String id, String schema) {      
        // The schema must be non-null here because equals is called on it; for example, ("42",
        // "xdav_nonXML") gives "42@xdav_nonXML" with isXml false, and any other schema gives isXml
        // true.
        stringRepresentation = createStringRepresentation(id, schema).toString();
        isXml = !schema.equals(XGlobals.NONXML_CONTENT);
        // even if we cannot tell if the document has had a null-length stream
        isEmptyContent = false;
    }
    
    /**
     * Constructs an <code>XContentId</code> object given a content id and the
     * corresponding schema.
     *  
     * @param id The id of the content.
     * @param schema The schema definition of the content. Note, depending on
     *      the value of isXml the schema may be @see NONXML_CONTENT.
     * @param isXml <code>True<code> if the object is XML, the XML doctype must
     *      be provided as the @see schema parameter value, <code>False</code> 
     *      if the object is not XML.
     */    
    public XContentId(String id, String schema, boolean isXml) {
        
        StringBuffer  stringRepresentationBuffer;
        stringRepresentationBuffer = createStringRepresentation(id, schema);        
        isEmptyContent = false;
        
        // The special schema overrides the flag: ("42", "xdav_nonXML", true) still yields isXml
        // false and no suffix.
        if (schema.equals(XGlobals.NONXML_CONTENT)) {
            this.isXml = false;
        } else {
           if (! isXml) {
                // A real schema with non-XML content gets the suffix; for example, ("42", "docA",
                // false) gives "42@docA@*nonXML*", which the parsing constructor reads back as
                // non-XML.
                stringRepresentationBuffer.append(DELIM).append(NON_XML);
                // DOCTYPE references an existing schema ...
                this.isXml = false;
            } else {
                // DOCTYPE is a placeholder for the schema id, not to be
                // mistaken with a real XML DOCTYPE ...
                this.isXml = true;
            }
        }
        stringRepresentation = stringRepresentationBuffer.toString();
    }
    
    /**
     * Sets the id and schema fields as a side effect, which is why both constructors call it
     * first; a null schema leaves only the id, for example "42".
     */
    private StringBuffer createStringRepresentation(String id, String schema) {
        this.id = id;
        this.schema = schema;        
        // contruct the string representation
        StringBuffer stringRepresentationBuffer = new StringBuffer();        
        stringRepresentationBuffer.append(id);
        if (schema != null) stringRepresentationBuffer.append(DELIM).append(schema);
        return stringRepresentationBuffer;
    }

    /**
     * Constructs an <code>XContentId</code> object given its string 
     * representation.
     * 
     * @param stringRepresentation
     */
    public XContentId(String stringRepresentation) {
        // Only the exact text *empty* is treated as empty content, and it gives the same state as
        // the no-argument constructor.
        if (stringRepresentation.equals(EMPTY_CONTENT)) {
            // store string representation for later use
            this.id = null;
            this.schema = null;
            this.stringRepresentation = stringRepresentation;
            this.isEmptyContent = true;
            this.isXml = false;
        } else {
            // parse the string representation of the content identifier
            StringTokenizer tok = new StringTokenizer(stringRepresentation, DELIM);             
            // store string representation for later use
            this.stringRepresentation = stringRepresentation;                
            // StringTokenizer splits at every '@' and skips empty tokens, so neither the id nor
            // the schema may contain '@'; an empty string has no token and throws
            // NoSuchElementException here.
            this.id = tok.nextToken();
            if (tok.hasMoreTokens()) this.schema = tok.nextToken();
            this.isEmptyContent = false;
            if (tok.hasMoreTokens()) {
                // Only the exact suffix *nonXML* marks non-XML content; any other third token
                // leaves the content treated as XML.
                if (tok.nextToken().equals(NON_XML)) {
                    // schema represents a DOCTYPE and content is not XML
                    this.isXml = false;
                } else {
                    this.isXml = true;
                }
            } else {
                // no more token hence not NON_XML plus we check for a magic 
                // schema id ... 
                this.isXml = !schema.equals(XGlobals.NONXML_CONTENT);                
            }
        }
    }
    
    /**
     * Constructs an <code>XContentId</code> object for an empty content 
     * object.
     */
    public XContentId() {
        // store string representation for later use
        id = null;
        schema = null;
        stringRepresentation = EMPTY_CONTENT;
        isEmptyContent = true;
        isXml = false;
    }
    
    /**
     * @return String The content id.
     */
    public String getId() {
        return id;
    }
    
    /**
     * @return String The schema definition related with the content id.
     */
    public String getSchema() {
        return schema;
    }
    
    /**
     * @return True if the content is an XML document, False otherwise.
     */
    public boolean isXml() {
        return isXml;
    }
    
    /**
     * @return String The content id in a string representation.
     */
    public String toString() {
        // Returns the stored text, which is never rebuilt, so it matches exactly what was parsed
        // or composed.
        return stringRepresentation;
    }
    
    /**
     * Indicates whether this <code>XContentId</code> denotes empty content.
     * 
     * @return boolean <code>True</code> if this is an empty resource.
     */
    public boolean isEmptyContent() {
        // True only for the *empty* form or an object made by the no-argument constructor.
        return isEmptyContent;
    }
}
