/*
 * Placeholder mode for global transactions: it accepts every command through supports, but writing
 * it to a command statement or URL connection, and updating it from a stream header or document,
 * all throw TPreconditionViolation, so any real use fails at the first write or update.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.common.TPreconditionViolation;
import com.zallador.tamino.db.api.io.TStreamHeader;

import java.net.URLConnection;

import org.w3c.dom.Document;

/**
 * Represents the global transaction mode.
 * This mode is actually not supported by the TAMINO Server!
 */
public class TGlobalTransactionMode extends TTransactionMode {

	public TGlobalTransactionMode(TIsolationMode isolationMode,
			TSessionState sessionState) {
		super(isolationMode, sessionState);
	}
	
	public void writeTo(TCommandStatement command) {
		 throwNotImplementedException();		
	}
	
	public void writeTo(URLConnection connection) {
	    throwNotImplementedException();
	}
	
	/**
	 * Returns true for every command, CONNECT included, so a command is refused only when the mode
	 * is written.
	 */
	public boolean supports(TCommand command) {
		return true;
	}
	
	protected boolean doUpdate(TStreamHeader header) {
		throwNotImplementedException();
		return true;
	}
	
	protected boolean doUpdate(Document doc) {
		throwNotImplementedException();
		return true;
	}


	public String toString() {
		// One of the few members that does not throw, so this mode can still be printed.
		return "Global Transaction Mode.\n" + getSessionState().toString();
	}
	
	private void throwNotImplementedException() {	    
	    throw new TPreconditionViolation("Global transaction mode cannot be used yet. " +
	    								 "Global transactions are not yet supported by Tamino!");
	    
	}
}
