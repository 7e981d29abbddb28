/*
 * Writes the declarations of a DTD's internal subset to a writer, opening the subset with its
 * first declaration; TStreamWritingLexicalHandler closes it at the end of the DTD.
 */
package com.zallador.tamino.db.api.objectModel.stream;

import java.io.Writer;

import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;

/**
 * Each SAX declaration event is written to the writer as its markup text. The first declaration is
 * preceded by " [" to open the subset, and the flag records that the subset was opened.
 */
public class TStreamWritingDeclHandler implements DeclHandler
{
	public TStreamWritingDeclHandler(Writer in_writer)
	{
		writer = in_writer;
	}

	public void setWriter(Writer in_writer)
	{
		writer = in_writer;
		// A new writer starts a new subset, so the next declaration opens it again.
		hasWrittenDeclEvents = false;
	}

	public boolean hasWrittenDeclEvents()
	{
		return hasWrittenDeclEvents;
	}

	public void elementDecl(String in_name, String in_model) throws SAXException
	{
		writeDecl("<!ELEMENT " + in_name + " " + in_model + ">");
	}

	public void attributeDecl(String in_eName, String in_aName, String in_type, String in_mode, String in_value) throws SAXException
	{
		// Mode and default are optional: element a, attribute id, type CDATA, mode #IMPLIED and no
		// value give <!ATTLIST a id CDATA #IMPLIED>.
		writeDecl("<!ATTLIST " + in_eName + " " + in_aName + " " + in_type
			+ (in_mode != null ? " " + in_mode : "")
			+ (in_value != null ? " \"" + in_value + "\"" : "") + ">");
	}

	public void internalEntityDecl(String in_name, String in_value) throws SAXException
	{
		writeDecl("<!ENTITY " + entityName(in_name) + " \"" + in_value + "\">");
	}

	public void externalEntityDecl(String in_name, String in_publicID, String in_systemID) throws SAXException
	{
		writeDecl("<!ENTITY " + entityName(in_name)
			+ (in_publicID != null ? " PUBLIC \"" + in_publicID + "\"" : " SYSTEM")
			+ " \"" + in_systemID + "\">");
	}

	private static String entityName(String in_name)
	{
		// SAX reports a parameter entity with a leading %, so %ent is written as % ent in its
		// declaration.
		return in_name.startsWith("%") ? "% " + in_name.substring(1) : in_name;
	}

	private void writeDecl(String in_declaration) throws SAXException
	{
		if (writer == null)
		{
			// Without a writer, every declaration is dropped and the flag stays false.
			return;
		}
		try
		{
			writer.write(hasWrittenDeclEvents ? in_declaration : " [" + in_declaration);
			hasWrittenDeclEvents = true;
		}
		catch (Exception e)
		{
			// Write errors are wrapped because the DeclHandler methods may throw only
			// SAXException.
			throw new SAXException(e);
		}
	}

	private Writer writer = null;
	private boolean hasWrittenDeclEvents = false;
}
