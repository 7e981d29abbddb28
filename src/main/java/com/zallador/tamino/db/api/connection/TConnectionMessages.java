/*
 * Holds the texts for the connection error keys XTCE0000 to XTCE0013 as a ListResourceBundle,
 * which TConnectionMessageHandler loads by this class's name. ListResourceBundle builds its key
 * lookup from the rows that getContents returns.
 */
package com.zallador.tamino.db.api.connection;

import java.util.ListResourceBundle;

public class TConnectionMessages extends ListResourceBundle {
	/**
	 * Each row is a key and its text, and both must be Strings because the handler reads the text
	 * with getString.
	 */
	static final Object[][] CONTENTS = {
		{ "XTCE0000", "Illegal Argument. Tamino URL has not been sepcified!" },
		{ "XTCE0001", "Illegal Argument. Tamino database name has not been specified!" },
		{ "XTCE0002", "Illegal Argument. Collection has not been specified!" },
		{ "XTCE0003", "Illegal Argument. Schema has not been specified!" },
		{ "XTCE0004", "Illegal Argument. Query has not been specified!" },
		{ "XTCE0005", "Illegal Argument. Tamino ino:id has not been specified!" },
		{ "XTCE0006", "Illegal Argument. XML document is not given!" },
		{ "XTCE0007", "Illegal Argument. Offset is set to negative value!" },
		{ "XTCE0008", "Illegal Argument. Command expression has not been specified!" },
		{ "XTCE0009", "Could not obtain collection names." },
		{ "XTCE0010", "Could not obtain schema names." },
		{ "XTCE0011", "HTTP error. Failure for HTTP connection." },
		{ "XTCE0012", "XmlResult is in illegal state, no input source defined!" },
		{ "XTCE0013", "Tamino Database is not available! Check url" }		
	};

	/**
	 * Returns the messages.
	 * 
	 * @return an array of messages as an array of {key, text} items
	 */
	public Object[][] getContents() {
		// Returns the shared array itself, not a copy.
		return CONTENTS;
	}
}
