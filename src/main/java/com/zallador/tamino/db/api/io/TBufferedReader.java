package com.zallador.tamino.db.api.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

/**
 * Buffered reader. State is kept in string and then associated to the string reader. Sometimes we need
 * to preprocess data and after this processing it is necessary to provide data in a <code>Reader</code>.
 */
public class TBufferedReader
      extends FilterReader
{

  ////////////////////////////////////////////////////////////
  //                                                        //
  // Methods                                                //
  //                                                        //
  ////////////////////////////////////////////////////////////

  /**
   * Buffered reader. State is kept in string and then associated to the string reader. Sometimes we need
   * to preprocess data and after this processing it is necessary to provide data in a <code>Reader</code>.
   * Close of the reader is by default not ignored.
   *
   * @param reader physical reader backup for helper string reader.
   * @throws IOException thrown if some trouble with reader occurs.
   */
   public TBufferedReader(Reader reader)
      throws IOException
   {
      this(reader, false);
   }

   /**
    * Buffered reader. State is kept in string and then associated to the string reader. Sometimes we need
    * to preprocess data and after this processing it is necessary to provide data in a <code>Reader</code>.
    *
    * @param reader physical reader backup for helper string reader.
    * @param ignoreClose determines the behaviour in <code>close</code> method of this reader. By setting
    * <code>ignoreClose</code> <code>true</code> calls of <code>close</code> are ignored.
    * @throws IOException thrown if some trouble with reader occurs.
    * @see #close
    */
   public TBufferedReader(Reader reader, boolean ignoreClose)
      throws IOException
   {
      super(new StringReader(allTheChars(reader)));
      this.ignoreClose = ignoreClose;
   }

   /**
    * Closes this reader and releases any system resources associated with it,
    * unless closing is ignored.
    */
   public void close()
         throws IOException
   {
      if (!ignoreClose) super.close();
   }

   ///////////////////////////////////////////////////////
   //                                                   //
   // Helpers                                           //
   //                                                   //
   ///////////////////////////////////////////////////////

   /**
    * Read all the chars from the given reader.
    *
    * @param reader from which reader must read its chars
    * @return string with all the chars from the reader.
    */
   private static String allTheChars(Reader reader)
      throws IOException
   {
      Vector charVector = new Vector(INITIAL_CHUNKS);
      int amount = CHUNK_SIZE;
      int rest = 0;
      while (amount == CHUNK_SIZE) {
         char[] cchunk = new char[CHUNK_SIZE];
         amount = 0;
         int n;
         while (amount < CHUNK_SIZE && (n = reader.read(cchunk, amount, CHUNK_SIZE - amount)) != -1) {
            amount += n;
         }
         charVector.add(cchunk);
      }

      rest = (amount == -1) ? 0 : amount;
      int breadersize = (charVector.size() - 1) * CHUNK_SIZE + rest;
      StringBuffer chars = new StringBuffer(breadersize);
        for (int i = 0; i < charVector.size(); i++) {
          char[] tmp = (char[]) charVector.set(i, null); //minimize memory load
        int num = (i == (charVector.size() - 1)) ? rest : CHUNK_SIZE;
        chars.append(tmp, 0, num);
      }
      return chars.toString();
   }

   ///////////////////////////////////////////////////////
   //                                                   //
   // Fields                                            //
   //                                                   //
   ///////////////////////////////////////////////////////

   private boolean ignoreClose = false;

   private static final int INITIAL_SIZE = 1024;
   private static final int CHUNK_SIZE = 1024;
   private static final int INITIAL_CHUNKS = 128;
}
