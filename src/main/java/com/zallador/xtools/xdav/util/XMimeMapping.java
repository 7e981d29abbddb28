/*
 * Builds a two-way lookup between file extensions and MIME types from the mime-mapping entries of
 * a web.xml deployment descriptor. The constructor parses the file with JDOM, walks every
 * mime-mapping child of the root element and passes each extension/type pair to addPair twice,
 * once per direction, so the pair can be found from either side. Both maps hold sets, so one
 * extension may map to several types and one type to several extensions. A shared instance is
 * built once at class load from the web.xml under the server home directory, and getMimeTypes and
 * getExtensions then answer lookups against the two maps.
 */
package com.zallador.xtools.xdav.util;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

    public class XMimeMapping implements XGlobals
    {

      private static final String LOGNAME = LoggerUtil.getThisClassName();
      /**
       * CLASSNAME is the source class name passed to the entering/exiting trace calls; LOGNAME
       * selects the logger.
       */
      private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
      private static       Logger logger    = LoggerFactory.getLogger(LOGNAME);

      /**
       * Read once at class load; if the property is unset, string concatenation in the default
       * constructor turns it into the text "null" at the start of the path.
       */
      private static final String TAMINOWEBDAVSERVER_HOME = System.getProperty("taminowebdavserver.home");
      /**
       * Element names looked up in web.xml; WEB_APP appears only in the missing-root error message
       * and is not matched against the root's actual name.
       */
      private static final String MIME_MAPPING            = "mime-mapping";
      private static final String EXTENSION               = "extension";
      private static final String MIME_TYPE               = "mime-type";
      private static final String WEB_APP               = "web-app";
      private static final String FSEP                    = File.separator;

      /**
       * The static instance of XMimeMapping. It is retrieved by importing the
       * web.xml file of the web application.
       */
      public  static XMimeMapping mimeTypeMap = null;

      /**
       * Each value is a HashSet created by addPair, so the extensions of one type come back in no
       * defined order.
       */
      private        Map m2e = new HashMap(); // key: mime type, value: Set of
                                              // extensions.
      private        Map e2m = new HashMap(); // key: extension, value: Set of
                                              // mime types.

      // static constructor
      static
      {
        // A failure here (missing file, parse error, or a mapping lacking a child) only logs a
        // warning, leaving mimeTypeMap null, so users of the shared instance must handle null.
        try
        {
          mimeTypeMap = new XMimeMapping();
        }
        catch (XException e)
        {
          if (logger.isLoggable(Level.WARNING)) logger.warning("Could not instantiate static XMimeMapping. Reason: " + 
            e.getMessage());
        }
      }


      /**
       * The default constructor, using the path taken from the property
       * taminowebdavserver.home and appending the web.xml file name.
       */
      public XMimeMapping() throws XException {
        // For a home of "/opt/srv" on a system whose separator is "/", this yields
        // "/opt/srv/WEB-INF/web.xml".
        this(TAMINOWEBDAVSERVER_HOME + FSEP + "WEB-INF" + FSEP + "web.xml");
      }

      /**
       * Creates an XMimeMapping object and sets up the mapping of extensions
       * to mime types.
       * @param webXmlFileName The name of the web.xml file, including the path.
       */
      public XMimeMapping(String webXmlFileName) throws XException 
      {
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "<init>", new Object[]{webXmlFileName});

        File   webXmlFile = new File(webXmlFileName);
        // Checked before parsing so a missing file is reported with its name rather than as a
        // parser error.
        if (!webXmlFile.exists()) throw new XException("File "+webXmlFileName+" not found");
        try {
          SAXBuilder     parser = new SAXBuilder();
          // No DTD or schema validation, so any well-formed file is accepted and only its element
          // structure is read.
          parser.setValidation(false);
          Document       doc = parser.build(webXmlFile);
          List mimeMappingElementList = getMimeMappingElements(webXmlFileName, doc);
          Iterator iter = mimeMappingElementList.iterator();// iterate over the mime-mapping elements
          while(iter.hasNext()) {
            Element mimeMappingElement = (Element)iter.next();
            // A mime-mapping without an extension or mime-type child throws XException here and
            // aborts construction, even if earlier pairs were already added.
            addPair(m2e, getMimeType(mimeMappingElement), getExtension(mimeMappingElement));
            addPair(e2m, getExtension(mimeMappingElement), getMimeType(mimeMappingElement));
          }
        }
        catch (JDOMException | IOException e) {
          // Only parser failures are wrapped; the XExceptions thrown by the helper methods pass
          // through unchanged.
          throw new XException("Parsing of "+webXmlFileName+" failed", e);
        }

        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "<init>");
      }

      public Set getMimeTypes(String extension) {
        // Keys are the element text as read, so the lookup is exact and case-sensitive: "XML" does
        // not find "xml". A known key returns the live set held in e2m, not a copy, while an
        // unknown key returns Collections.EMPTY_SET, which cannot be modified.
        Set mimeTypes = (Set)e2m.get(extension);
        if (mimeTypes == null) {
          mimeTypes = Collections.EMPTY_SET;
        }
        return mimeTypes;
      }
      public Set getExtensions(String mimeType) {
        // Same rules as getMimeTypes, applied to m2e: exact, case-sensitive key, live set for
        // known types and the unmodifiable empty set otherwise.
        Set extensions = (Set)m2e.get(mimeType);
        if (extensions == null) {
          extensions = Collections.EMPTY_SET;
        }
        return extensions;
      }

      /**
       * The first pair for a key creates its set and later pairs join it, with duplicates
       * collapsing; mappings xml to text/xml and xml to application/xml leave e2m holding xml with
       * both types.
       */
      private void addPair(Map map, String key, String value) {
        Set set = null;
        if (map.containsKey(key)) {
          set = (Set)map.get(key);
        }
        else {
          set = new HashSet();
          map.put(key, set);
        }
        set.add(value);
      }

      private Element getRootElement(String webXmlFileName, Document doc) throws XException {
        Element rootElement = doc.getRootElement();
        if (rootElement == null) { // do we have a root element?
          throw new XException("File "+webXmlFileName+": missing root element "+WEB_APP);
        }
        return rootElement;
      }

      private List getMimeMappingElements(String webXmlFileName, Document doc) throws XException {
        // only the mime-mapping elements are needed.
        List mimeMappingElementList = getRootElement(webXmlFileName, doc).getChildren(MIME_MAPPING);
        if (mimeMappingElementList == null) mimeMappingElementList = Collections.EMPTY_LIST;
        return mimeMappingElementList;
      }

      private String getExtension(Element mimeMappingElement) throws XException {
        Element currentChild = mimeMappingElement.getChild(EXTENSION);
        if (currentChild == null) { // no extension found!
          throw new XException("The mime-mapping element "+mimeMappingElement+" has no "+EXTENSION+".");
        }
        // If several extension children exist, getChild returns only the first.
        return currentChild.getText();
      }

      private String getMimeType(Element mimeMappingElement) throws XException {
        Element currentChild = mimeMappingElement.getChild(MIME_TYPE);
        if (currentChild == null) { // no mime type found!
          throw new XException("The mime-mapping element "+mimeMappingElement+" has no "+MIME_TYPE+".");
        }
        return currentChild.getText();
      }
    }
