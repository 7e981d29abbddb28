package com.zallador.tamino.db.api.objectModel;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.io.TStreamWriteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

/**
 * XML representation as it can be used in the context of the XML object model. 
 * This class is the base class for TXMLObject instances which are wrapper and 
 * adapter objects making the instances to be compatible with the XML object model.
 *
 */
public abstract class TXMLObject extends TDataObject {
    /**
     * Create a XMLObject implementation with empty collection and doctype setting.
     *
     */
    protected TXMLObject() {
        this( "", "" );
    }

    /**
     * Create an implementation with the given collection and doctype.
     * 
     * @param collection Name of the collection this object is assigned to
     * @param doctype Doctype of this object (defined within a collection)
     *
     */
    protected TXMLObject(String collection, String doctype) {
        super( collection, doctype, "text/xml" );
    }

    /**
     * Create new TXMLObject instance based on the given TXMLObjectModel. No data 
     * is stored in the new object (which is not valid in some case). This method 
     * is useful especially if no adapter-specific TXMLObject is needed.
     * 
     * @param xmlObjectModel A custom XMLObject model
     * @return TXMLObject
     *
     */
    public static TXMLObject newInstance(TXMLObjectModel xmlObjectModel) {
        return factory.newXMLObject( xmlObjectModel );
    }

    /**
     * Create an XMLObject from a custom XMLObject instance so that it can be managed, 
     * stored in or read from Tamino by using TXMLObjectAccessor(s), TTransaction(s), 
     * and TTransactionItem(s). The custom XMLObject must be registered as a TXMLObjectModel, 
     * otherwise an object of this type cannot be generated.
     * 
     * @param fromObject Object as a bridge to a document model
     * 
     * @return TXMLObject
     * 
     *
     */
    public static TXMLObject newInstance(Object fromObject) {
        if (factory == null) {
            factory = TXMLObjectFactory.getInstance();
        }
        return factory.newXMLObject( fromObject );
    }

    /**
     * Create a persistable XML object adapter so that XML data can be exchanged 
     * with or read from Tamino.
     * 
     * @param is Input stream representing the XML content which should be wrapped 
     * into a suitable TXMLObject interface
     * 
     * @return TXMLObject
     * 
     *
     */
    public static TXMLObject newInstance(InputStream is) {
        if (factory == null) {
            factory = TXMLObjectFactory.getInstance();
        }
        return factory.newXMLObject( is );
    }

    /**
     * Create a persistable XML object adapter so that XML data can be exchanged 
     * with or read from Tamino.
     * 
     * @param reader Reader representing the XML content which should be wrapped 
     * into a suitable TXMLObject interface
     * 
     * @return TXMLObject
     * 
     *
     */
    public static TXMLObject newInstance(Reader reader) {
        if (factory == null) {
            factory = TXMLObjectFactory.getInstance();
        }
        return factory.newXMLObject( reader );
    }

    /**
     * Create a persistable XML object adapter so that XML data can be exchanged 
     * with or read from Tamino.
     * 
     * @param xmlString A XML representation as string which should be wrapped into 
     * a suitable TXMLObject interface
     * 
     * @return TXMLObject
     * 
     *
     */
    public static TXMLObject newInstance(String xmlString) {
        return newInstance( new StringReader( xmlString ) );
    }

    /**
     * Create XML object from a given URL.
     * 
     * @param url URL referencing to the XML data
     * 
     * @return TXMLObject
     * 
     *
     */
    public static TXMLObject newInstance(URL url) {
        TXMLObject newXMLObject = null;
        try {
            newXMLObject = newInstance( url.openStream() );
        } catch (IOException exception) {
            TContractVerifier.precondition( false, "Problem opening the url stream!" );
        }
        return newXMLObject;
    }

    /**
     * Create XML object from a given file in the file system.
     * 
     * @param file Local file which represents the XML data
     * 
     * @return TXMLObject
     * 
     *
     */
    public static TXMLObject newInstance(File file) {
        TXMLObject newXMLObject = null;
        try {
            FileInputStream fileInputStream = new FileInputStream( file );
            try {
                // the adapter reads the whole file here, so it can be closed right after
                newXMLObject = newInstance( fileInputStream );
            } finally {
                fileInputStream.close();
            }
        } catch (FileNotFoundException exception) {
            TContractVerifier.precondition( false, "File not found!" );
        } catch (IOException exception) {
            // only closing the file failed; the object has been read
        }
        return newXMLObject;
    }

    //****************************************
    /**
     * Get the internal representation of the XML document corresponding to the object 
     * model specified as the constructor argument.
     * @return Object representing internal document model
     */
    public abstract Object getDocument();

    /**
     * Get the internal representation of the XML element corresponding to the object 
     * model specified as the constructor argument.
     * @return Object representing internal element model
     */
    public abstract Object getElement();
    //****************************************

    //****************************************
    /**
     * Set the document name appropriated by this XMLObject.
     * 
     * <P>
     * docName The name which this XMLObject should have within a collection managed 
     * by Tamino
     *
     */
    public void setDocname(String docName) {
        this.docname = (docName != null) ? docName : "";
    }

    /**
     * Set the id generated after the insertion of this XMLObject.
     * 
     * <P>
     * processID The id which this XMLObject will get from Tamino
     *
     */
    public void setId(String processID) {
        id = (processID != null) ? processID : "";
    }
    //****************************************

    //****************************************
    /** @exclude */
    public void setContentType(String mimeType) {
        // don't accept other MIME types
        if (mimeType.equals( "text/xml" )) {
            super.setContentType( mimeType );
        }
    }

    /**
     * Get the docname.
     * @return The docname of this XMLObject, if assigned by Tamino
     *
     */
    public String getDocname() {
        return docname;
    }

    /**
     * Get the id.
     * @return The id of this object, if assigned by Tamino
     *
     */
    public String getId() {
        return id;
    }
    //****************************************

    /**
     * Check if this object can be written to a byte output stream by using the 
     * TStreamWriteable interface.
     * 
     * @return <CODE>True</CODE> if capable of writing, <CODE>false</CODE> otherwise.
     *
     */
    protected abstract boolean canWriteToOutputStream();

    /**
     * Set a property of this object. Does nothing by default.
     * 
     * <P>
     * property Name of the property
     * <P>
     * value Corresponding property value
     *
     */
    protected void setProperty(String property, Object value) {
    }

    /**
     * Write data object to underlying object output stream.
     * 
     * <P>
     * objectOut The serialization stream
     * <P>
     * includeXMLContent <CODE>True</CODE> if the XML data should be serialized, otherwise <CODE>false</CODE>.
     * @exception IOException If the connection to the stream is lost, or otherwise 
     * the content could not be written
     *
     */
    protected void writeStateTo(ObjectOutputStream objectOut, boolean includeXMLContent)
                throws IOException {
        objectOut.writeObject( getCollection() );
        objectOut.writeObject( getDoctype() );
        objectOut.writeObject( getDocname() );
        objectOut.writeObject( getId() );
        objectOut.writeObject( getLastModified() );
        objectOut.writeObject( getContentType() );
        objectOut.writeObject( new Boolean( canWriteToOutputStream() && includeXMLContent ) );
        if (canWriteToOutputStream() && includeXMLContent) {
            try { // write character data to content encoding
                OutputStreamWriter outWriter = new OutputStreamWriter( objectOut,
                            TPreference.getInstance().getEncoding() );
                writeTo( outWriter );
                outWriter.flush();
            } catch (TStreamWriteException exception) {
                throw new IOException( exception.getMessage() );
            }
        }
    }

    /**
     * Read data object from underlying object input stream.
     * 
     * <P>
     * objectIn The de-serialization stream
     * @exception IOException If the connection to the stream is lost, or otherwise 
     * the content could not be read
     * @exception ClassNotFoundException
     *
     */
    protected void readStateFrom(ObjectInputStream objectIn) throws IOException,
                ClassNotFoundException {
        setCollection( (String) objectIn.readObject() );
        setDoctype( (String) objectIn.readObject() );
        setDocname( (String) objectIn.readObject() );
        setId( (String) objectIn.readObject() );
        setLastModified( (String) objectIn.readObject() );
        setContentType( (String) objectIn.readObject() );
        boolean hasStreamAvailable = ((Boolean) objectIn.readObject()).booleanValue();
        if (hasStreamAvailable) { // consume serialized data
            try {
                readFrom( objectIn );
            } catch (TStreamReadException exception) {
                throw new IOException( exception.getMessage() );
            }
        }
    }

    // static variables
    private static TXMLObjectFactory factory = TXMLObjectFactory.getInstance();
    // instance variables
    private String docname = "";
    private String id = "";
}
