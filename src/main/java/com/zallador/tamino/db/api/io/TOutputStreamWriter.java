package com.zallador.tamino.db.api.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class TOutputStreamWriter extends Writer
{
    /**
     * TOutputStreamWriter constructor.  Requires an OutputStream object
     * and a character set name (encoding).
     * @param out OutputStream instance used for character encoding.
     * @param enc character set to use for the encoding.
     * @exception UnsupportedEncodingException thrown if an unsupported encoding is provided.
     */
    public TOutputStreamWriter(OutputStream out, java.lang.String enc) throws UnsupportedEncodingException
    {
        this.outputStreamWriter = new OutputStreamWriter(out, enc);
        this.outputStream = out;
        this.stringWriter = new StringWriter();
    }

    ///////////////////////////////////////////////////////
    //                                                   //
    // Writer interface methods                          //
    //                                                   //
    ///////////////////////////////////////////////////////

    /**
     *  Write a portion of an array of characters.
     *
     *  @param  cbuf  Array of characters
     *  @param  off   Offset from which to start writing characters
     *  @param  len   Number of characters to write
     *
     *  @exception  IOException  If an I/O error occurs
     */
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        if ( useRecording ) stringWriter.write(cbuf, off, len);
        outputStreamWriter.write(cbuf, off, len);
    }

    /**
     * Write a single character.
     * @param c The character to be written
     * @exception IOException If an I/O error occurs
     */
    public void write(int c) throws IOException
    {
        if ( useRecording ) stringWriter.write(c);
        outputStreamWriter.write(c);
    }

    /**
     * Write a portion of a string.
     * @param str String to be written
     * @param off Offset from which to start writing characters
     * @param len Number of characters to write
     *  @exception  IOException  If an I/O error occurs
     */
    public void write(String str, int off, int len) throws IOException
    {
        if ( useRecording ) stringWriter.write(str, off, len);
        outputStreamWriter.write(str, off, len);
    }

    /**
     * Write a string.
     * @param str String to be written
     * @exception IOException If an I/O error occurs
     */
    public void write(String str) throws IOException
    {
        if ( useRecording ) stringWriter.write(str);
        outputStreamWriter.write(str);
    }

    /**
     * Write a streamable object.
     * @param tstreamable object which is streamable
     * @throws IOException if some error occurs on writing
     */
    public void write(TStreamable tstreamable) throws java.io.IOException
    {
        if ( useRecording ) stringWriter.write(tstreamable.toString());
        try
        {
            outputStreamWriter.flush();
            tstreamable.writeTo(outputStream);
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Flush the stream.
     *  @exception  IOException  If an I/O error occurs
     */
    public void flush() throws IOException
    {
        outputStreamWriter.flush();
    }

    /**
     *  Close the stream.
     *  @exception  IOException  If an I/O error occurs
     */
    public void close() throws IOException
    {
        outputStreamWriter.close();
        isClosed = true;
    }

    /**
     * Return information if the writer is closed or not.
     * @return <code>true</code> closing was called.
     */
    public boolean isClosed()
    {
        return isClosed;
    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // Methods which uses the StringWriter shadow copy       //
    //                                                       //
    ///////////////////////////////////////////////////////////
    /**
     * Enables recording of writings or not. Normally used for logging and testing purpose.
     * @param enabling enables recording if <code>true</code>, disables recording if <code>false</code>.
     */
    public void useRecordWriting(boolean enabling)
    {
        useRecording = enabling;
    }

    /**
     * Returns the writings recorded so far. Normally used for logging
     * and testing purpose.
     * @return recorded writings.
     */
    public String getRecordedWriting()
    {
        return stringWriter.toString();
    }

    ///////////////////////////////////////////////////////
    //                                                   //
    // Fields                                            //
    //                                                   //
    ///////////////////////////////////////////////////////

    private OutputStreamWriter outputStreamWriter = null;
    private OutputStream outputStream = null;
    private StringWriter stringWriter = null;
    private boolean useRecording = false;
    private boolean isClosed = false;
}
