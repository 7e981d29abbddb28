package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * TTransactionMode is a abstract base class for the various transaction modes.<br> 
 * Three kinds of transaction modes are supported, which are not accessed
 * by applications.
 * Mode switching is done by application through API methods. 
 * Derived classes of TTransactionMode are responsible for performing the switching of the transaction modes.
 * The following transaction modes are supported:<br>
 *   - TAutoCommitTransactionMode<br>
 *   - TLocalTransactionMode<br>
 *   - TGlobalTransactionMode<br>
 *    
 * Population of the transaction mode instances is performed while connection establishment.
 * A connection provides access to the three transaction modes.
 * @see com.zallador.tamino.db.api.connection.TTransaction
 */
public abstract class TTransactionMode
{ 
  /**
   * Creates a new  transaction state instance.
   * @param isolationMode the isolation mode which has to be used.
   * @param sessionState the session state which has to be used.
   */
  public TTransactionMode (TIsolationMode isolationMode, TSessionState sessionState)
  {
    this.isolationMode   = isolationMode;
    this.sessionState    = sessionState;
  }

  /**
   * Update the transaction mode on basis of the supplied stream header
   * @param in the transaction specific information of TStreamHeader supplied from Tamino
   */
  public void update (TInputStream in) throws TTransactionModeUpdateException
  {
    boolean updated = false;
    try {
      updated = doUpdate (in.getHeader ());
    }
    catch (Exception e) {
      TTrace.trace (e, "Transaction mode cannot be updated. " + 
                    "Parsing of Tamino response document caused problems.");
      throw new TTransactionModeUpdateException ("Transaction mode cannot be updated. " + 
                                                 "Parsing of Tamino response document caused problems." +
                                                 toString(), e);
    }
    if (!updated)
    {
      throw new TTransactionModeUpdateException ("Transaction mode cannot be updated. " + 
                                                 "No appropiate transaction state obtained from Tamino!" +
                                                 toString());
    }
  }

  /**
   * Update the transaction mode on basis of the supplied stream header.<br>
   * Each transaction mode has to decide internally whether and how it is affected by the supplied Tamino header information. 
   * @param header the stream header to parse
   * @return boolean true transaction mode has been updated, after successful update of the transaction mode different from the current state  
   */
  protected abstract boolean doUpdate (TStreamHeader header);

  /**
   * Update the transaction mode on basis of the supplied stream document.<br>
   * Each transaction mode has to decide internally whether and how it is affected by the supplied Tamino header information. 
   * @param document the stream document to parse
   * @return boolean true transaction mode has been updated, after successful update of the transaction mode different from the current state  
   */
  protected abstract boolean doUpdate (Document document);

  /**
   * Update the supplied command statement according to the current transaction mode.
   * @param commandStatement the command statement to update
   */
  public abstract void writeTo (TCommandStatement commandStatement);
 
  /**
   * Write the current transaction mode into the supplied URL connection.
   * @param connection the URL connection to update
   */
  public abstract void writeTo (URLConnection connection);

  /**
   * Check whether the supplied command is supported by this transaction mode.
   * @param command TCommand to be checked
   * @return boolean true command is supported, false otherwise
   * @see com.zallador.tamino.db.api.command.TCommand
   */
  public abstract boolean supports (TCommand command);

  
  /**
   * Returns the isolation mode associated with this transaction mode
   * @return TIsolationMode
   * @see com.zallador.tamino.db.api.connection.TIsolationMode
   */
  public TIsolationMode getIsolationMode (){
      return this.isolationMode;
  }

  /**
   * Returns the session state associated with this transaction mode
   * @return TSessionState
   * @see com.zallador.tamino.db.api.connection.TSessionState
   */
  public TSessionState getSessionState (){
    return this.sessionState;
  }
  
  /** Returns the XML representation of the Tamino request
   * @param request Tamino request
   * @return XML response
   */
  protected Document getDocument (InputStream request) throws IOException, SAXException, ParserConfigurationException 
  {
    return createDocumentBuilderFactory().newDocumentBuilder().
      parse(new InputSource(request));
  }
  
  /** Returns the XML representation of the Tamino request
   * @param request Tamino request
   * @return XML response
   */
  protected Document getDocument (Object request) throws IOException, SAXException, ParserConfigurationException 
  {
    return createDocumentBuilderFactory().newDocumentBuilder().
      parse(new InputSource(new StringReader(request.toString())));
  }

  /** Returns a document builder factory that does not resolve external entities or DTDs.
   * @return DocumentBuilderFactory
   */
  private static DocumentBuilderFactory createDocumentBuilderFactory ()
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    String[] features = {
      "http://xml.org/sax/features/external-general-entities",
      "http://xml.org/sax/features/external-parameter-entities",
      "http://apache.org/xml/features/nonvalidating/load-external-dtd"
    };
    for (int i = 0; i < features.length; i++) {
      try {
        factory.setFeature(features[i], false);
      }
      catch (ParserConfigurationException e) {
        // feature not supported by this parser
      }
    }
    return factory;
  }
   
  /**
   * Current isolation mode.
   */
  private TIsolationMode isolationMode = null;
  
  /**
   * Current session state.
   */
  private TSessionState sessionState = null;
}
