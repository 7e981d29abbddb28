package com.zallador.tamino.db.api.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public interface TStreamable
{
  /**
   * Writes the content of this instance to the given output stream.
   *
   * @param out output stream to write to
   * @throws TStreamWriteException thrown if some trouble with data write occurs
   * @see com.zallador.tamino.db.api.io.TStreamWriteException
   */
  public void writeTo(OutputStream out) throws TStreamWriteException;

  /**
   * Writes the content of this instance to the given output writer.
   *
   * @param writer writer to write to
   * @throws TStreamWriteException thrown if some trouble with data write occurs
   * @see com.zallador.tamino.db.api.io.TStreamWriteException
   */
  public void writeTo(Writer writer) throws TStreamWriteException;

  /**
   * Reads provided input stream and fills current instance with read data
   *
   * @param inStream input stream which should be read in
   * @throws TStreamReadException thrown if some trouble with data read occurs
   */
  public void readFrom(InputStream inStream) throws TStreamReadException;

  /**
   * Reads provided reader stream and fills current instance with read data
   *
   * @param reader reader from which data should be read from
   * @throws TStreamReadException thrown if some trouble with data read occurs
   */
  public void readFrom(Reader reader) throws TStreamReadException;

  /**
   * Returns content type of this streamable data.
   * @return content type of streamable
   */
  public String getContentType();
}
