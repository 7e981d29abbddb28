package com.zallador.tamino.db.api.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Input stream for the Tamino DB API. This stream is used to allow a more
 * detailed way to read from the Tamino database. It allows to read XML
 * document, but also binary objects, so it uses a <code>java.io.InputStream</code>
 * for all physical input operations. In addition to that one can read 
 * Tamino response header information from the stream by calling 
 * <code>getHeader()</code>.
 *
 * @see TStreamHeader
 */
public class TInputStream
  extends FilterInputStream
{
  /**
   * Constructor with given Java <code>java.io.InputStream</code> and header information.
   *
   * @param stream <code>java.io.InputStream</code> backup for the TInputStream instance.
   * @param streamHeader header information for this input stream.
   */
  public TInputStream(InputStream stream, TStreamHeader streamHeader)
  {
    super(stream);
    inputStream = stream;
    header = streamHeader;
  }

  /**
   * Return header information which is contained in the stream.
   *
   * @return additional header information for this stream.
   */
  public TStreamHeader getHeader()
  {
    return header;
  }

  /**
   * Returns information if an <code>InputStream</code> is given or not.
   *
   * @return flag if instance contains an <code>InputStream</code> instance
   */
  public boolean isGiven()
  {
    return inputStream != null;
  }

  ///////////////////////////////////////////////////////
  //                                                   //
  // Fields                                            //
  //                                                   //
  ///////////////////////////////////////////////////////

  private TStreamHeader header = null;
  private InputStream inputStream = null;
}
