package com.zallador.tamino.db.api.invocation.http;

import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TInvocationRequestNotWritableException;
import com.zallador.tamino.db.api.invocation.TInvocationRequestWriter;
import com.zallador.tamino.db.api.io.TOutputStreamWriter;
import com.zallador.tamino.db.api.io.TStreamable;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Specialized TInvocationRequestWriter to write a multipart/form-data request to
 * a Tamino server for an arbitrary number of parts.
 * Content types per part are supported, which is used to 
 * convey mime type information for TStreamable handling.
 */
public class THTTPInvocationRequestWriter extends TInvocationRequestWriter {
    
    private HttpURLConnection httpConnection = null;
    private TOutputStreamWriter outputStreamWriter = null;
    
    private static final String BOUNDARY = "---------------------------7d16151062e";
    private static final String START_BOUNDARY = "--" + BOUNDARY;
    private static final String END_BOUNDARY = START_BOUNDARY + "--"; 
    private static final String LINE_SEPARATOR = "\r\n";
    
    /**
     * Instances can set connection separately.
     */
    public THTTPInvocationRequestWriter () {
        super ();
    }
    
    /**
     * Constructor for new writer to write into given 
     * HttpURLConnection.
     * @param httpConnection HttpURLConnection instance representing the requested resource.
     * @throws TInvocationRequestNotWritableException is thrown if cannot open INVOCATION stream (e.g. because the response was already received from Tamino).
     */
    public THTTPInvocationRequestWriter (HttpURLConnection httpConnection) throws TInvocationRequestNotWritableException {
        super ();
        
        try {
            initialize (httpConnection);
        } catch (IOException e) {
            // Cannot be written further!
            throw new TInvocationRequestNotWritableException (e);
        }
    }

    /**
     * Set the HttpURLConnection to be written into later by a set-operation.
     * Can be used for setting the connection separately.
     * This initialize the Writer for a new connect by a new
     * HttpURLConnection.
     * @param httpConnection HttpURLConnection instance representing the requested resource.
     * @throws TInvocationRequestNotWritableException is thrown if cannot open INVOCATION stream (e.g. because the response was already received from Tamino).
     */
    public void setConnection (HttpURLConnection httpConnection) throws TInvocationRequestNotWritableException {
        try {
            initialize (httpConnection);
        } catch (IOException e) {
            throw new TInvocationRequestNotWritableException (e);
        }
    }

    /**
     * Write given String value to the output stream.
     * @param name of part to be written.
     * @param value to be written.
     * @throws TInvocationRequestNotWritableException is thrown if cannot write to the HttpURLConnection Output stream anymore.
     */
    protected void write (String name, String value) throws TInvocationRequestNotWritableException {
        try {
            outputStreamWriter.write (START_BOUNDARY);
            outputStreamWriter.write (LINE_SEPARATOR);
            outputStreamWriter.write (getContentDispositionHeader (name));
            outputStreamWriter.write (LINE_SEPARATOR);
            outputStreamWriter.write (LINE_SEPARATOR);
            outputStreamWriter.write (value);
            outputStreamWriter.write (LINE_SEPARATOR);
        } catch (Exception exception) {
            try {
                close ();
            } catch (TInvocationRequestNotWritableException ignored) {
            }
            throw new TInvocationRequestNotWritableException ("Single part for multipart request could not be written.", exception);
        }        
    }
    
    /**
     * Write given TStreamable value to the output stream.
     * @param name of part to be written.
     * @param streamable to be written.
     * @throws TInvocationRequestNotWritableException is thrown if cannot write to the HttpURLConnection Output stream anymore.
     */
    protected void write (String name, TStreamable streamable) throws TInvocationRequestNotWritableException {
        try {
            outputStreamWriter.write (START_BOUNDARY);
            outputStreamWriter.write (LINE_SEPARATOR);
            outputStreamWriter.write (getContentDispositionHeader (name));
            outputStreamWriter.write (LINE_SEPARATOR);
            outputStreamWriter.write (getContentTypeHeader (streamable.getContentType()));
            outputStreamWriter.write (LINE_SEPARATOR);
            outputStreamWriter.write (LINE_SEPARATOR);
            outputStreamWriter.write (streamable);
            outputStreamWriter.write (LINE_SEPARATOR);
        } catch (Exception exception) {
            try {
                close ();
            } catch (TInvocationRequestNotWritableException ignored) {
            }
            throw new TInvocationRequestNotWritableException ("Single part for multipart request could not be written.", exception);
        }        
    }

    /**
     * Writes the closing boundary of the multipart request and closes the writer.
     * @throws TInvocationRequestNotWritableException is thrown if cannot write to the HttpURLConnection Output stream anymore.
     */    
    protected void close () throws TInvocationRequestNotWritableException {
        try {
            // write end boundary to indicate end of parts
            outputStreamWriter.write (END_BOUNDARY);
            outputStreamWriter.flush();
            outputStreamWriter.close();
            TTrace.trace (this, "Invoking Multipart/Form-Data HTTP request:\n" + outputStreamWriter.getRecordedWriting());
        } catch (Exception exception) {
            try {
                outputStreamWriter.close();
            } catch (Exception ignored) {
            }
            throw new TInvocationRequestNotWritableException ("Closing of multipart request caused problems.", exception);
        }
    }
    
    /**
     * Is the writer already closed.
     * @return boolean true if the writer was already closed otherwise false.
     */    
    protected boolean isClosed () {
        return outputStreamWriter.isClosed();       
    }
    
    /**
     * Creates the Content-disposition header line for the actual part which is form-data including the name.
     * @param name of the part.
     * @return String content disposition header string.
     */
    private String getContentDispositionHeader (String name) {
        return "Content-disposition: form-data; name=\"" + name + "\"";
    }
    
    /**
     * Describes the mime-type for the actual form part.
     * @return String content type incl. mime type.
     */
    private String getContentTypeHeader (String contentType) {
        return "Content-Type: " + contentType;
    }
    
    /**
     * Initializes a HttpURLConnection to be writen as a multipart/form-data
     * request using POST.
     * @param httpConnection is the HttpURLConnection to be written into.
     * @throws IOException is thrown if an IO-exception occured while initialize the writer.
     */
    private void initialize (HttpURLConnection httpConnection) throws IOException {
        this.httpConnection = httpConnection;
        
        this.httpConnection.setRequestMethod ("POST");
        this.httpConnection.setDoOutput (true);
        this.httpConnection.setRequestProperty ("Accept-Charset", TPreference.getInstance().getEncoding());
        this.httpConnection.setRequestProperty ("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                
        outputStreamWriter = new TOutputStreamWriter (httpConnection.getOutputStream (), TPreference.getInstance().getEncoding()); 
        // if tracing is active the content of this writer is recorded for the trace
        outputStreamWriter.useRecordWriting (TTrace.hasActiveTrace());
    }
}
