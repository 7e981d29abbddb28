package com.zallador.tamino.db.api.objectModel;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.io.TStreamWriteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

/**
 * Wrap byte or character input streams with non-XML content so that the content 
 * can be sent to and retrieved from Tamino. One can consume the underlying input 
 * and reader objects by using them in the write methods. After this consummation, 
 * the object contains no more content.
 *
 */
public class TNonXMLObject extends TDataObject implements Serializable {

    /**
     * Create an object from the given byte input stream having the given attributes.
     * 
     * @param in The byte input stream for this object, containing the non-XML content
     * @param collection The collection in which the object should be stored in 
     * Tamino
     * @param doctype The doctype which should be assigned to the object
     * @param docname The docname which should be assigned to the object
     * @param contentType The MIME type of the object
     *
     */
    protected TNonXMLObject(InputStream in, String collection, String doctype,
            String docname, String contentType) {
        initialize(in, null);
        setCollection(collection);
        setDoctype(doctype);
        setDocname(docname);
        setContentType(contentType);
    }

    /**
     * Create an object from the given byte input stream without further attributes.
     * 
     * @param in The byte input stream for this object, containing the non-XML content
     *
     */
    protected TNonXMLObject(InputStream in) {
        initialize(in, null);
    }

    /**
     * Create an object from the given character input stream having the given attributes.
     * 
     * @param in The character input stream for this object, containing the non-XML 
     * content
     * @param collection The collection in which the object should be stored in 
     * Tamino
     * @param doctype The doctype which should be assigned to the object
     * @param docname The docname which should be assigned to the object
     * @param contentType The MIME type of the object
     *
     */
    protected TNonXMLObject(Reader in, String collection, String doctype, String docname,
            String contentType) {
        initialize(null, in);
        setCollection(collection);
        setDoctype(doctype);
        setDocname(docname);
        setContentType(contentType);
    }

    /**
     * Create an object from the given character input stream without further attributes.
     * 
     * @param in The character input stream for this object, containing the non-XML 
     * content
     *
     */
    protected TNonXMLObject(Reader in) {
        initialize(null, in);
    }

    /**
     * Create an object from the given byte input stream having the given attributes.
     * 
     * @param in The byte input stream for this object, containing the non-XML content
     * @param collection The collection in which the object should be stored in 
     * Tamino
     * @param doctype The doctype which should be assigned to the object
     * @param docname The docname which should be assigned to the object
     * @param contentType The MIME type of the object
     * 
     * @return The new TNonXMLObject wrapping the given data
     *
     */
    public static TNonXMLObject newInstance(InputStream in, String collection, String doctype,
            String docname, String contentType) {
        TNonXMLObject nonXMLObject = newInstance( in );
        nonXMLObject.setCollection( collection );
        nonXMLObject.setDoctype( doctype );
        nonXMLObject.setDocname( docname );
        nonXMLObject.setContentType( contentType );
        return nonXMLObject;
    }

    /**
     * Create an object from the given byte input stream without further attributes.
     * 
     * @param in The byte input stream for this object, containing the non-XML content
     * 
     * @return The new TNonXMLObject wrapping the given data
     *
     */
    public static TNonXMLObject newInstance(InputStream in) {
        return new TNonXMLObject(in);
    }

    /**
     * Create an object from the given character input stream having the given attributes.
     * 
     * @param in The character input stream for this object, containing the non-XML 
     * content
     * @param collection The collection in which the object should be stored in 
     * Tamino
     * @param doctype The doctype which should be assigned to the object
     * @param docname The docname which should be assigned to the object
     * @param contentType The MIME type of the object
     * 
     * @return The new TNonXMLObject wrapping the given data
     *
     */
    public static TNonXMLObject newInstance(Reader in, String collection, String doctype,
            String docname, String contentType) {
        TNonXMLObject nonXMLObject = newInstance( in );
        nonXMLObject.setCollection( collection );
        nonXMLObject.setDoctype( doctype );
        nonXMLObject.setDocname( docname );
        nonXMLObject.setContentType( contentType );
        return nonXMLObject;
    }

    /**
     * Create an object from the given character input stream without further attributes.
     * 
     * @param in The character input stream for this object, containing the non-XML 
     * content
     * 
     * @return The new TNonXMLObject wrapping the given data
     *
     */
    public static TNonXMLObject newInstance(Reader in) {
        return new TNonXMLObject(in);
    }

    /**
     * Create an object from the file in the local file system having the given 
     * name. The attributes can be set using the other parameters.
     * 
     * @param filename The name of the file to be wrapped into an object
     * @param collection The collection in which the object should be stored in 
     * Tamino
     * @param doctype The doctype which should be assigned to the object
     * @param docname The docname which should be assigned to the object
     * @param contentType The MIME type of the object
     * 
     * @return The new TNonXMLObject wrapping the given data
     *
     */
    public static TNonXMLObject newInstance(String filename, String collection, String doctype,
            String docname, String contentType) {
        TNonXMLObject nonXMLObject = newInstance( filename );
        nonXMLObject.setCollection( collection );
        nonXMLObject.setDoctype( doctype );
        nonXMLObject.setDocname( docname );
        nonXMLObject.setContentType( contentType );
        return nonXMLObject;
    }

    /**
     * Create an object from the file in the local file system having the given 
     * name, without further attributes.
     * 
     * @param filename The name of the file to be wrapped into an object
     * 
     * @return The new TNonXMLObject wrapping the given data
     *
     */
    public static TNonXMLObject newInstance(String filename) {
        TNonXMLObject nonXMLObject = null;
        try {
            FileInputStream fileInputStream = new FileInputStream( filename );
            nonXMLObject = new TNonXMLObject( fileInputStream );
            nonXMLObject.ownsInputStream = true;
        } catch (IOException exception) {
            TContractVerifier.precondition( false,
                        "FileInputStream for " + filename + " could not be instantiated!" );
        }
        return nonXMLObject;
    }

    //****************************************
    /**
     * Read an object representation from the given byte input stream.
     * 
     * @param in_ Byte input stream for reading
     */
    public void readFrom(InputStream in_) throws TStreamReadException {
        initialize( in_, null );
    }

    /**
     * Read an object representation from the given character input stream.
     * 
     * @param in_ Character input stream for reading
     */
    public void readFrom(Reader in_) throws TStreamReadException {
        initialize( null, in_ );
    }

    /**
     * Write this object to the given byte output stream.
     * 
     * Note that after writing to the byte output stream, this object will not 
     * contain any more data, since the input stream is marked as consumed.
     * 
     * @param out Byte output stream for writing
     */
    public void writeTo(OutputStream out) throws TStreamWriteException {
        TContractVerifier.precondition( hasConsumableStream(),
                    "No consumable stream given! Object cannot be written." );
        try {
            writeStreamTo( out );
        } catch (IOException exception) {
            throw new TStreamWriteException( "Problems during writing input stream to byte output stream!",
                        exception );
        }
    }

    /**
     * Write this object to the given character output stream.
     * 
     * Note that after writing to the character output stream, this object will 
     * not contain any more data, since the reader object is marked as consumed.
     * 
     * @param writer_ Character output stream for writing
     */
    public void writeTo(Writer writer_) throws TStreamWriteException {
        TContractVerifier.precondition( hasConsumableStream(),
                    "No consumable stream given! Object cannot be written." );
        TContractVerifier.precondition( inputStream == null,
                    "Underlying byte input stream cannot be written to character output stream!" );
        try {
            writeStreamTo( writer_ );
        } catch (IOException exception) {
            throw new TStreamWriteException( "Problems during writing character input stream to character output stream!",
                        exception );
        }
    }

    /**
     * Check if this object can be written to a byte output stream.
     * 
     * @return <CODE>True</CODE> if write to byte output stream is possible, 
     * <CODE>false</CODE> otherwise
     */
    protected boolean canWriteToOutputStream() {
        return hasConsumableStream();
    }
    //****************************************

    //****************************************
    /**
     * Set the docname.
     * 
     * @param value The name which this object should have within a collection managed by Tamino
     */
    public void setDocname(String value) {
        docname = (value != null) ? value : "";
    }

    /**
     * Set the id.
     * 
     * @param value The id which this object will get from Tamino
     */
    public void setId(String value) {
        id = (value != null) ? value : "";
    }
    //****************************************

    //****************************************
    /**
     * Get the underlying byte input stream.
     * 
     * @return The InputStream from this object, if this object offers an input stream
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Get the underlying character input stream.
     * 
     * @return The Reader, if this object offers a reader object
     */
    public Reader getReader() {
        return reader;
    }

    /**
     * Get the docname.
     * 
     * @return The docname of this object, if assigned by Tamino
     */
    public String getDocname() {
        return docname;
    }

    /**
     * Get the id.
     * 
     * @return The id of this object, if assigned by Tamino
     */
    public String getId() {
        return id;
    }
    //****************************************

    /**
     * Check if this object has a consumable stream.
     * 
     * @return <CODE>True</CODE> if it has, else returns <CODE>false</CODE>
     */
    public boolean hasConsumableStream() {
        return hasConsumableStream;
    }

    /**
     * Write the content of this object to the given byte output stream.
     * 
     * @param out The byte output stream where this object is to be serialized
     * 
     * @exception IOException Thrown if connection to stream is lost, or otherwise 
     * the content could not be written
     */
    private void writeStreamTo(OutputStream out) throws IOException {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( out );
        if (inputStream != null) { // consume byte input stream
            BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream );
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            while ((bytesRead = bufferedInputStream.read( buffer, 0, buffer.length )) != -1) {
                bufferedOutputStream.write( buffer, 0, bytesRead );
            }
            if (ownsInputStream) {
                inputStream.close();
            }
        } else { // consume character reader object
            String encoding = TPreference.getInstance().getEncoding();
            BufferedReader bufferedReader = new BufferedReader( reader );
            Writer outputWriter = new OutputStreamWriter( bufferedOutputStream, encoding );
            char[] chars = new char[1024];
            int charsRead = -1; // consumes underlying reader
            while ((charsRead = bufferedReader.read( chars, 0, chars.length )) != -1) {
                outputWriter.write( chars, 0, charsRead );
            }
            outputWriter.flush();
        }
        bufferedOutputStream.flush();
        // stream has been consumed
        hasConsumableStream = false;
    }

    /**
     * Write the content of this object to the given character output stream.
     * 
     * @param writer Character output stream for the writing
     * 
     * @exception IOException Thrown if connection to writer is lost, or otherwise 
     * the content could not be written
     */
    private void writeStreamTo(Writer writer) throws IOException {
        TContractVerifier.precondition( reader != null,
                    "No character input stream given for the writing to character output stream!" );
        BufferedWriter bufferedWriter = new BufferedWriter( writer );
        BufferedReader bufferedReader = new BufferedReader( reader );
        char[] chars = new char[1024];
        int charsRead = -1; // consumes underlying reader
        while ((charsRead = bufferedReader.read( chars, 0, chars.length )) != -1) {
            bufferedWriter.write( chars, 0, charsRead );
        }
        bufferedWriter.flush();
        // stream has been consumed
        hasConsumableStream = false;
    }

    /**
     * Write object content to underlying object output stream.
     * 
     * @param out The serialization stream
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject( getCollection() );
        out.writeObject( getDoctype() );
        out.writeObject( getDocname() );
        out.writeObject( getId() );
        out.writeObject( getLastModified() );
        out.writeObject( getContentType() );
        out.writeObject( new Boolean( canWriteToOutputStream() ) );
        if (canWriteToOutputStream()) {
            try {
                writeTo( out );
            } catch (TStreamWriteException exception) {
                throw new IOException( exception.getMessage() );
            }
        }
    }

    /**
     * Read object content from underlying object input stream.
     * 
     * @param in The de-serialization stream
     * @exception IOException Thrown if connection to stream is lost, or otherwise 
     * the content could not be read
     * @exception ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        setCollection( (String) in.readObject() );
        setDoctype( (String) in.readObject() );
        setDocname( (String) in.readObject() );
        setId( (String) in.readObject() );
        setLastModified( (String) in.readObject() );
        setContentType( (String) in.readObject() );
        boolean hasStreamAvailable = ((Boolean) in.readObject()).booleanValue();
        if (hasStreamAvailable) { // consume serialized data
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            while ((bytesRead = in.read( buffer, 0, buffer.length )) != -1) {
                content.write( buffer, 0, bytesRead );
            }
            try {
                readFrom( new ByteArrayInputStream( content.toByteArray() ) );
            } catch (TStreamReadException exception) {
                throw new IOException( exception.getMessage() );
            }
        }
    }

    /**
     * Initialize this data body with the given byte input stream as well as the 
     * given character input stream, whereas one of the given streams (and respectively 
     * readers) has to be assigned a valid instance.
     *
     */
    private void initialize(InputStream inputStream_, Reader reader_) {
        TContractVerifier.precondition( inputStream_ != null || reader_ != null,
                    "No input stream is given!" );
        inputStream = inputStream_;
        reader = reader_;
        ownsInputStream = false;
        hasConsumableStream = true;
    }

    // Instance variables
    private String id = "";
    private String docname = "";
    // stream state, not written directly during serialization
    private boolean hasConsumableStream = false;
    private transient boolean ownsInputStream = false;
    private InputStream inputStream = null;
    private Reader reader = null;
}
