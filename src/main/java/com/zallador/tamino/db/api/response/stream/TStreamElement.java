/*
 * Buffers the text of one streamed XML element in memory. A handler appends markup and character
 * data through writeContent or the protected writer, and getCharacterInputStream later returns
 * everything written so far as a Reader.
 */
package com.zallador.tamino.db.api.response.stream;

import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.objectModel.sax.TSAXElement;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public class TStreamElement implements TSAXElement {
	
	public void setDocname(String docname) {
		
	}

	public void setId(String id) {
		
	}

	public String getDoctype() {
		return null;
	}

	public String getDocname() {
		return null;
	}

	public String getId() {
		return null;
	}

	public void writeTo(Writer writer) {
		
	}
	
	public TStreamElement() {
		stringWriter = new StringWriter(TPreference.getInstance().getDefaultBufferSize());	
	}
	
	public void writeContent(String pcdata) throws IOException {
		stringWriter.write(pcdata);
	}
	
	public void writeContent(char[] pcdata, int offset, int length) throws IOException {
		stringWriter.write(pcdata, offset, length);	
	}
	
	/**
	 * Returns a snapshot of the buffer. Closing a StringWriter has no effect, so the reader sees
	 * only text written before this call.
	 */
	public Reader getCharacterInputStream() throws IOException {
		stringWriter.flush();
		stringWriter.close();
		return new StringReader(stringWriter.toString());
	}	
	
	protected final Writer getWriter() {
		return stringWriter; 
	}
	
	private StringWriter stringWriter = null;

}
