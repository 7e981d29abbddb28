/*
 * Reads a namespace-aware W3C DOM document from a stream; external entities and DTDs are not
 * loaded.
 */
package com.zallador.tamino.db.api.objectModel.dom;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TDOMReader {

  public Document read(InputStream in) throws Exception {
    return read(new InputSource(in));
  }

  public Document read(Reader in) throws Exception {
    return read(new InputSource(in));
  }

  private Document read(InputSource source) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness gives elements a local name, so TDOMAdapter treats them as namespaced
    // and finds their ino attributes by URI.
    factory.setNamespaceAware(true);
    // Both public reads share this parse with a fresh factory; external general and parameter
    // entities and external DTD loading are switched off, so parsing does not fetch them.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    return builder.parse(source);
  }
}
