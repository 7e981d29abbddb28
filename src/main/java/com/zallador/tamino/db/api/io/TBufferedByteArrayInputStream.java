package com.zallador.tamino.db.api.io;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class TBufferedByteArrayInputStream
  extends FilterInputStream
{
 /**
  * Buffered byte array input stream. State is kept in byte array and 
  * then associated to the byte array input stream. Sometimes we need
  * to preprocess data and after this processing it is necessary to 
  * provide data in a <code>InputStream</code>. This option is preferred
  * to <code>StringReader</code> especially if data is big and system
  * lacks in memory resources (due serialization).
  * 
  * Close of stream is by default passed on to the underlying stream.
  * To ignore closing use another constructor.
  *
  * @param inputStream physical input stream backup for helper byte array input stream.
  * @throws IOException thrown if some trouble with input stream occurs.
  */
  public TBufferedByteArrayInputStream(InputStream inputStream) throws IOException
  {
    this(inputStream, false);
  }

  /**
   * Buffered byte array input stream. State is kept in byte array and 
   * then associated to the byte array input stream. Sometimes we need
   * to preprocess data and after this processing it is necessary to 
   * provide data in a <code>InputStream</code>. This option is preferred
   * to <code>StringReader</code> especially if data is big and system
   * lacks in memory resources (due serialization).
   *
   * @param inputStream physical input stream backup for helper byte array input stream.
   * @param ignoreClose determines the behaviour in <code>close</code> method of this stream. By setting 
   * <code>ignoreClose</code> <code>true</code> calls of <code>close</code> are ignored.
   * @throws IOException thrown if some trouble with input stream occurs.
   * @see #close
   */
  public TBufferedByteArrayInputStream(InputStream inputStream, boolean ignoreClose) throws IOException
  {
    super(new ByteArrayInputStream(allTheBytes(inputStream)));
    this.ignoreClose = ignoreClose;
  }

  /**
   * Closes this input stream and releases any system resources 
   * associated with the stream. Note: The set ignoreClose flag
   * at construction can determine that the stream is not closed.
   */
  public void close()
    throws IOException
  {
    if (!ignoreClose)
      super.close();
  }

  /**
   * Read all the bytes from the given stream.
   *
   * @param is input stream from which reader must read bytes.
   * @return byte array with all the from the input stream
   */
  private static byte[] allTheBytes(InputStream is) throws IOException
  {
    Vector byteVector = new Vector(INITIAL_CHUNKS);
    int amount = CHUNK_SIZE;
    int rest = 0;
    while (amount == CHUNK_SIZE)
    {
      byte[] bchunk = new byte[CHUNK_SIZE];
      amount = 0;
      int n;
      while (amount < CHUNK_SIZE && (n = is.read(bchunk, amount, CHUNK_SIZE - amount)) != -1)
        amount += n;
      byteVector.add(bchunk);
    }
    rest = (amount == -1) ? 0 : amount;
    int streamsize = (byteVector.size() - 1) * CHUNK_SIZE + rest;
    byte[] bytes = new byte[streamsize];
    for (int i = 0; i < byteVector.size(); i++)
    {
      byte[] tmp = (byte[]) byteVector.set(i, null); //minimize memory load
      int num = (i == (byteVector.size() - 1)) ? rest : CHUNK_SIZE;
      System.arraycopy(tmp, 0, bytes, i * CHUNK_SIZE, num);
    }
    return bytes;
  }

  private boolean ignoreClose = false;
 
  private static final int CHUNK_SIZE = 1024;
  private static final int INITIAL_CHUNKS = 128;
}
