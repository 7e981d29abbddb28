package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.io.TStreamHeader;

import java.util.EventObject;

/**
 * TTransactionModeEvent provides access to the relevant stream header and document
 * of a Tamino response. 
 */
public class TTransactionModeEvent extends EventObject
{
  public TTransactionModeEvent (Object source, 
                                TStreamHeader streamHeader, Object document)
  {
    super (source);
    this.streamHeader = streamHeader;
    this.document = document;
  }
  /**
   * Returns the stream header of the Tamino response.
   * @return TStreamHeader
   */
  public TStreamHeader getStreamHeader ()
  {
    return streamHeader;
  }
  
  /**
   * Returns the XML representation of the Tamino response
   * @return Object
   */
  public Object getDocument ()
  {
    return document;
  }
  
  private TStreamHeader streamHeader = null;
  private Object document = null;
}
