package com.zallador.tamino.db.api.io;

import com.zallador.tamino.db.api.common.TException;

/**
 * Exception which is thrown if there is some trouble on writing to a stream.
 * (prepared, actually only inherits at the moment.)
 *
 * @see com.zallador.tamino.db.api.io.TStreamable
 */
public class TStreamWriteException
  extends TException
{
  /**
   * Constructs stream write exception with text and embedded exception.
   *
   * @param text textual detailed error message
   * @param embeddedException embedded base exception instance
   */
  public TStreamWriteException(String text, Exception embeddedException)
  {
    super(text, embeddedException);
  }

  /**
   * Constructs stream write exception embedded exception.
   *
   * @param embeddedException embedded base exception instance
   */
  public TStreamWriteException(Exception embeddedException)
  {
    super(embeddedException);
  }

  /**
   * Constructs stream write exception with text.
   *
   * @param text textual detailed error message
   */
  public TStreamWriteException(String text)
  {
    super(text);
  }
}
