/*
 * Exception for stream read failures; each constructor hands a message, a wrapped exception, or
 * both straight to TException.
 */
package com.zallador.tamino.db.api.io;

import com.zallador.tamino.db.api.common.TException;

public class TStreamReadException
  extends TException
{

  public TStreamReadException(String text, Exception embeddedException)
  {
    super(text, embeddedException);
  }

  public TStreamReadException(Exception embeddedException)
  {
    super(embeddedException);
  }

  public TStreamReadException(String text)
  {
    super(text);
  }
}
