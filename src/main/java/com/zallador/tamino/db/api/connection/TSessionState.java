package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandParameter;
import com.zallador.tamino.db.api.command.TCommandParameterValue;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.common.TString;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.io.TStreamHeader;
import com.zallador.tamino.db.api.namespace.TInoNamespace;

import java.net.URLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TSessionState maintains the session Sate.<br>
 * The session state contains the session ID and session key<br>
 * which are used for processing of a sequence of Tamino commands.
 */
public class TSessionState
  {

  /** Constructor for TSessionState.<br> */
  protected TSessionState (){};



  /** Write SessionState to commandStatement.
   * @param statement The command statement.
   * @see TCommandStatement
   */
  protected void writeTo (TCommandStatement statement) 
  {
    if (isGiven()) {
      statement.addCommandParameter(TCommandParameter.SESSION_ID , new TCommandParameterValue(getSessionId ()));
      statement.addCommandParameter(TCommandParameter.SESSION_KEY, new TCommandParameterValue(getSessionKey()));
    }
  }



  /** Write SessionState to URLConnection header.
   * @param connection The URLConnection.
   */
  protected void writeTo (URLConnection connection) 
  {
    if (isGiven()) {
      TTrace.trace(this, "Writing session state to URLConnection, sessionId:" + getSessionId() + ", sessionKey:" +
                   getSessionKey());
      connection.setRequestProperty("X-INO-Sessionid", getSessionId());
      connection.setRequestProperty("X-INO-Sessionkey", getSessionKey());
    }    
  }



  /** update SessionState from response stream header.
   * @param header The TStreamHeader.
   * @return boolean true: Session State has been changed or is already up to date, false: no session information found.
   * @see TStreamHeader
   */
  protected boolean update (TStreamHeader header) 
  {
    boolean sessionStateUpdated=false;
    String newSessionId = null;
    String newSessionKey = null;

    if (header != null) {
      newSessionId  = header.getValue ("X-INO-Sessionid");
      newSessionKey = header.getValue ("X-INO-Sessionkey");
    }

    if (newSessionId != null && newSessionKey != null) {
      if (!newSessionId.equals(getSessionId())  || !newSessionKey.equals(getSessionKey())) {
        TTrace.trace(this, "Updating the session state by header, sessionId=" + newSessionId +
                     " newSessionKey=" + sessionKey);
        setSessionId (newSessionId);
        setSessionKey(newSessionKey);
        sessionStateUpdated=true;
      } else {
        return(true);
      }
    }
    else if (newSessionId != null && newSessionId.equals("0") && newSessionKey == null) {
      if (!getSessionId().equals("") || !getSessionKey().equals("")) {
        TTrace.trace(this, "Session has been closed.");
        setSessionId (null);
        setSessionKey(null);
        sessionStateUpdated=true;
      } else {
        return(true);
      }
    }   
    return(sessionStateUpdated);
  }



  /** update SessionState from response stream document.
   * @param document The response document.<br>
   * @return boolean  true: Session State has been changed or is already up to date, false: no update of Session State performed.
   */
  protected boolean update (Document document) 
  {
    boolean sessionStateUpdated=false;
    String newSessionId=null;
    String newSessionKey=null;

    Element documentElement = document.getDocumentElement();
    newSessionId = documentElement.getAttribute(TInoNamespace.SESSION_ID.getQualifiedName());
    newSessionKey = documentElement.getAttribute(TInoNamespace.SESSION_KEY.getQualifiedName());

    if (   newSessionId!=null  && !newSessionId.equals("") && newSessionKey!=null && !newSessionKey.equals("")) {
      if (!newSessionId.equals(getSessionId()) || !newSessionKey.equals(getSessionKey())) {
        TTrace.trace(this, "Updating the session state by document: sessionId=" +
                     newSessionId + " sessionKey=" + newSessionKey);
        setSessionId (newSessionId);
        setSessionKey(newSessionKey);
        sessionStateUpdated=true;
      } else {
        return(true);
      }
    }
    if (!sessionStateUpdated){
      NodeList ninolines = documentElement.getElementsByTagName(TInoNamespace.MESSAGE_LINE.getQualifiedName());
      for(int i=0; i<ninolines.getLength() && !sessionStateUpdated; i++) {
        Node ninoline=ninolines.item(i);
        Node msgLine = ninoline.getFirstChild();
        if (msgLine != null && msgLine.getNodeValue().indexOf(TCommand.DISCONNECT.toString().toUpperCase()) != -1) {
          // session has been closed
          if (getSessionId().equals("") && getSessionKey().equals("")) {
            return (true);
          }
          TTrace.trace(this, "Session has been closed.");
          setSessionId (null);
          setSessionKey(null);
          sessionStateUpdated=true;
        }
      }
    }
    return(sessionStateUpdated);
  }



  /** update SessionState from Tamino Server response.
   * @param sessionId
   * @param sessionKey
   * @exception TTransactionModeUpdateException if the supplied state does not fit the given session state
   * @return boolean  true: Session State has been accepted.
   */
  protected boolean update (String sessionId, String sessionKey) throws TTransactionModeUpdateException
  {
    String newSessionId  = TString.stringize(sessionId);
    String newSessionKey = TString.stringize(sessionKey);
    boolean sessionStateGiven = isGiven();

    if (newSessionId.equals(getSessionId()) && newSessionKey.equals (getSessionKey())) {
        TTrace.trace(this, "Session state update without a change!?");
        return(true);
    }

    if (newSessionId.equals("0") && newSessionKey.equals("")) {
      TTrace.trace(this, "Session has been closed.");
      setSessionId (null);
      setSessionKey(null);
      return(true);
    }

    if (sessionStateGiven) {
      if (newSessionId.equals(getSessionId())  && !newSessionKey.equals(getSessionKey())) {
        TTrace.trace(this, "Updating the session state by header, sessionId=" + newSessionId +
                     " newSessionKey=" + sessionKey);
        setSessionId (newSessionId);
        setSessionKey(newSessionKey);
        return(true);
      }
      throw new TTransactionModeUpdateException ("Failure updating the session state by header, sessionId=" +
                   newSessionId + " newSessionKey=" + sessionKey);
    }
    TTrace.trace(this, "Set the session state by header, sessionId=" + newSessionId +
                 " newSessionKey=" + sessionKey);
    setSessionId (newSessionId);
    setSessionKey(newSessionKey);
    return(true);
  }



  /** sets session id
   * @param sessionId
   */
  protected void setSessionId (String sessionId)
  {
    this.sessionId = TString.stringize(sessionId);
  }



  /** sets session key
   * @param sessionKey
   */
  protected void setSessionKey (String sessionKey)
  {
    this.sessionKey = TString.stringize(sessionKey);
  }



  /** Returns session id
   * @return sessionId
   */
  public String getSessionId ()
  {
    return this.sessionId;
  }
  
  

  /** Returns session key
   * @return sessionKey
   */
  public String getSessionKey ()
  {
    return this.sessionKey;
  }



  /** is something given?
   * @return boolean  true sessionId and sessionKey are given, false otherwise.
   */
  public boolean isGiven ()
  {
    if (!sessionId.equals("") && !sessionKey.equals("") ) {return true;}
    return false;
  }



  /** Object.toString() implemented.
   * @return String representation of current state.
   */
  public String toString () 
  {
    StringBuffer sb=new StringBuffer("Session State");
    sb.append("\tsessionId= " + sessionId + " sessionKey=" + sessionKey);
    return sb.toString();
  }



  /** reset current session state.
   */
  public void reset ()
  {
    sessionId="";
    sessionKey="";
  }



  /** Session Id. */
  private String sessionId = "";
  /** Session Key. */
  private String sessionKey = "";

}
