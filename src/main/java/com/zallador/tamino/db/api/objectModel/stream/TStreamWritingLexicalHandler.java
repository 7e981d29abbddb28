/*
 * Writes SAX lexical events (comments, CDATA boundaries and the DOCTYPE start and end) as markup
 * text onto a Writer. It works alongside a TStreamWritingDeclHandler that writes the DTD's
 * declarations. startDTD writes the DOCTYPE name and external ID but leaves the tag open. endDTD
 * asks the decl handler whether it wrote any declaration events and, if so, writes "] " before the
 * closing ">". Both write helpers skip output when no writer is set and wrap any write failure in
 * a SAXException.
 */
package com.zallador.tamino.db.api.objectModel.stream;

import java.io.Writer;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class TStreamWritingLexicalHandler implements LexicalHandler
{
	public TStreamWritingLexicalHandler(Writer in_writer, TStreamWritingDeclHandler in_streamWritingDeclHandler)
	{
		writer = in_writer;
		streamWritingDeclHandler = in_streamWritingDeclHandler;
	}

	/**
	 * Replaces the output target; passing null makes every later write a no-op.
	 */
	public void setWriter(Writer in_writer)
	{
		writer = in_writer;
	}

	public void comment(char[] in_characters, int in_index, int in_len) throws SAXException
	{
		write("<!--");
		write(in_characters, in_index, in_len);
		write("-->");
	}

	public void startCDATA() throws SAXException
	{
		inCDATA = true;
		write("<![CDATA[");
	}

	public void endCDATA() throws SAXException
	{
		inCDATA = false;
		write("]]>");
	}

	/**
	 * Tells whether the text reported now lies inside a CDATA section, where it is written as is.
	 */
	public boolean isInCDATA()
	{
		return inCDATA;
	}

	public void startDTD(String in_name, String in_publicID, String in_systemID) throws SAXException
	{
		// Example: public ID "P" with system ID "S" gives ' PUBLIC "P" "S"'. A system ID "S" alone
		// gives ' SYSTEM "S"'. With neither, no external ID is written.
		String ex_id = "";
		if (in_publicID != null)
		{
			ex_id += " PUBLIC \"" + in_publicID + "\"";
			if (in_systemID != null)
			{
				ex_id += " \"" + in_systemID + "\"";
			}
		}
		else
		{
			if (in_systemID != null)
			{
				ex_id += " SYSTEM \"" + in_systemID + "\"";
			}
		}
		// The tag is left unclosed here because declarations may follow; endDTD appends the
		// closing ">".
		String doctypeStr = "<!DOCTYPE " + in_name + ex_id;
		write(doctypeStr);
	}

	public void endDTD() throws SAXException
	{
		if ((streamWritingDeclHandler != null) && streamWritingDeclHandler.hasWrittenDeclEvents())
		{
			write("] ");
		}
		write(" >");		
	}

	public void endEntity(String in_string) throws SAXException
	{
		// Entity boundaries are not written.
	}

	public void startEntity(String in_string) throws SAXException
	{
		// Entity boundaries are not written.
	}

	private void write(String in_string) throws SAXException
	{
		if (writer == null)
		{
			return;
		}
		try
		{
			writer.write(in_string);
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
	}

	private void write(char[] in_characters, int in_index, int in_len) throws SAXException
	{
		if (writer == null)
		{
			return;
		}
		try
		{
			writer.write(in_characters, in_index, in_len);
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
	}

	private TStreamWritingDeclHandler streamWritingDeclHandler = null;
	private Writer writer = null;
	private boolean inCDATA = false;

	/**
	 * Standard SAX property name under which a parser accepts a LexicalHandler.
	 */
	public static final String PROPERTY_ID = "http://xml.org/sax/properties/lexical-handler";
}
