package com.zallador.tamino.db.api.objectModel;

import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.io.TStreamWriteException;
import com.zallador.tamino.db.api.io.TStreamable;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Base implementation for classes managed by Tamino. The class implements concepts 
 * that are common for non-XML and XML objects, like collection, doctype, MIME type, 
 * and id, and publishes them through its interface. The abstract representation of 
 * the group of objects of one type offers methods to handle its elements in a unified 
 * way, regardless of their actual types.
 *
 */
public abstract class TDataObject implements TStreamable {

    /**
     * Create an instance without initialization.
     *
     */
    protected TDataObject() {
    }

    /**
     * Create an instance with the given attributes.
     * 
     * @param collection The collection this object is assigned to according to 
     * Tamino
     * @param doctype The doctype of this object according to Tamino
     * @param contentType The MIME type of this object
     *
     */
    protected TDataObject(String collection, String doctype, String contentType) {
        setCollection(collection);
        setDoctype(doctype);
        setContentType(contentType);
    }

    /**
     * Set the collection.
     * 
     * @param value The collection of the object
     *
     */
    public void setCollection(String value) {
        collection = (value != null) ? value : "";
    }

    /**
     * Set the doctype
     * 
     * @param value The doctype of the object
     *
     */
    public void setDoctype(String value) {
        doctype = (value != null) ? value : "";
    }

    /**
     * Set the docname.
     * 
     * @param docname The docname of this object
     *
     */
    public abstract void setDocname(String docname);

    /**
     * Set the id.
     * 
     * @param id The process id for this object
     *
     */
    public abstract void setId(String id);

    /**
     * Set the content type (MIME type).
     * 
     * @param value The MIME type denoting the content of the object
     *
     */
    public void setContentType(String value) {
        contentType = (value != null) ? value : "";
    }

    /**
     * Set the value of the last modified stamp. The format of the value is not 
     * checked by the TDataObject method.
     * 
     * @param value The last modified value of this object
     *
     */
    public void setLastModified(String value) {
        lastModified = (value != null) ? value : "";
    }

    /**
     * Get the collection.
     * @return The collection name for this object
     *
     */
    public String getCollection() {
        return collection;
    }

    /**
     * Get the doctype.
     * @return  The doctype for this object
     *
     */
    public String getDoctype() {
        return doctype;
    }

    /**
     * Get the docname.
     * @return The docname for this object
     *
     */
    public abstract String getDocname();

    /**
     * Get the id.
     * @return The id for this object
     *
     */
    public abstract String getId();

    /**
     * Get the MIME type of this object.
     * @return The content type (MIME type) for this object
     *
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get the value of last modified of this object.
     * @return The last modified value for this object
     *
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * Check if this object has a collection.
     * @return <CODE>True</CODE> if it has, else <CODE>false</CODE>
     *
     */
    public boolean hasCollection() {
        return (getCollection().length() > 0);
    }

    /**
     * Check if this object has a doctype.
     * @return <CODE>True</CODE> if it has, else <CODE>false</CODE>
     *
     */
    public boolean hasDoctype() {
        return (getDoctype().length() > 0);
    }

    /**
     * Check if this object has a docname.
     * @return <CODE>True</CODE> if it has, else <CODE>false</CODE>
     *
     */
    public boolean hasDocname() {
        return (getDocname().length() > 0);
    }

    /**
     * Check if this object has an id.
     * @return <CODE>True</CODE> if it has, else <CODE>false</CODE>
     *
     */
    public boolean hasId() {
        return (getId().length() > 0);
    }
    
    
    //****************************************
    /**
     * Write this object to the given character output stream.
     * 
     * @param writer Character output stream for writing
     * @exception TStreamWriteException
     */
    public abstract void writeTo(Writer writer) throws TStreamWriteException;

    /**
     * Write this object to the given byte output stream.
     * 
     * @param out Byte output stream for writing
     * @exception TStreamWriteException
     */
    public abstract void writeTo(OutputStream out) throws TStreamWriteException;

    /**
     * Read an object representation from the given character input stream.
     * 
     * @param reader Character input stream for reading
     * @exception TStreamReadException
     */
    public abstract void readFrom(Reader reader) throws TStreamReadException;

    /**
     * Read an object representation from the given byte input stream.
     * 
     * @param in Byte input stream for reading
     * @exception TStreamReadException
     */
    public abstract void readFrom(InputStream in) throws TStreamReadException;
    //****************************************


    // Instance variables
    private String collection = "";
    private String doctype = "";
    private String contentType = "";
    private String lastModified = "";
}
