/*
 * Stands in as the server's store when startup fails, exposing one collection that holds a single
 * XML document describing the failure. Reads go through retrieveObject, which on first access
 * fills the maps inherited from XMemoryStore with a node, descriptors and content for the one
 * valid member, UNAVAIL_FILE, using the text from unavailContent. UriHandler decides which
 * relative paths count: the collection itself or that one file. Writes throw a
 * ServiceAccessException wrapping a ForbiddenException, except for the collection root, whose
 * create and store calls go to XMemoryStore so the collection itself can be set up; createObject
 * lists UNAVAIL_FILE as the root's only child, and storeObject keeps it there.
 */
package com.zallador.xtools.xdav.util;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XForbiddenException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.content.RevisionAlreadyExistException;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.content.RevisionNotFoundException;
import org.apache.slide.macro.ForbiddenException;
import org.apache.slide.store.ContentStore;
import org.apache.slide.store.LockStore;
import org.apache.slide.store.NodeStore;
import org.apache.slide.store.RevisionDescriptorStore;
import org.apache.slide.store.RevisionDescriptorsStore;
import org.apache.slide.store.SecurityStore;
import org.apache.slide.structure.ObjectAlreadyExistsException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.structure.SubjectNode;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * An instance of this class is used as the store of the WebDAV server
 * if it fails to start up.
 *
 * It implements all important storage operations so that
 * read operations return a fixed resource (see: UNAVAIL_FILE)
 * describing the failure reason and write operations
 * fail with a ForbiddenException (see: XForbiddenException).
 */
public class XUnavailableStore extends XMemoryStore
implements ContentStore, LockStore, NodeStore,
           RevisionDescriptorsStore, RevisionDescriptorStore,
           SecurityStore, XGlobals {

  private static final String   LOGNAME = LoggerUtil.getThisClassName();
  private static final String   CLASSNAME = new ClassName(LOGNAME).getPlainName();
  private static       Logger   logger = LoggerFactory.getLogger(LOGNAME);

  /**
   * Name of the only member the collection exposes; UriHandler accepts it as the single allowed
   * path segment below the root.
   */
  private static final String   UNAVAIL_FILE = 
                                  "ServiceInitializationFailedException.xml";

  /**
   * reason is set once by the constructor and is the message shown in the failure document;
   * unavailContent caches that document after its first build.
   */
  private              String   reason          = null;
  private              String   unavailContent  = null;


  public XUnavailableStore(String reason) {

    if (logger.isLoggable(Level.FINE)) 
       logger.entering(CLASSNAME, "<init>");

    this.reason = reason;

    if (logger.isLoggable(Level.FINE)) 
        logger.exiting(CLASSNAME, "<init>");
  }


  /**
   * Replaces every inherited map with a new empty HashMap, discarding all nodes, descriptors,
   * content, permissions and locks held so far.
   */
  private void init() {

    objects     = new HashMap();
    descriptors = new HashMap();
    descriptor  = new HashMap();
    content     = new HashMap();
    permissions = new HashMap();
    locks       = new HashMap();
  }

  private String unavailContent() {

    // Built only on the first call and then reused, so the inherited parameters must be filled by
    // then; a missing base, database or collection entry is rendered as "null" in the URL.
    if (unavailContent == null) {

      // The document starts without a root; exElem becomes the root once its message and url
      // children are attached.
      Document  doc     = new Document((Element) null);
      Element   exElem  = new Element("exception");
      Element   msgElem = new Element("message");
      Element   urlElem = new Element("url");

      msgElem.addContent(reason);
      urlElem.addContent(
        parameters.get("taminoBase") + "/" +
        parameters.get("database")    + "/" +
        parameters.get("collection"));

      exElem.addContent(msgElem);
      exElem.addContent(urlElem);

      doc.setRootElement(exElem);

      // If serialization throws, the same message and URL are written inside an XML comment
      // instead, so a reader still receives text.
      try {
         unavailContent = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  ")).outputString(doc);
      } catch (Exception e) {
         // fall back to a plain XML comment
         unavailContent = "<!--Message:\n" + reason + "\n" +
           "Tamino URL:\n" + 
           parameters.get("taminoBase") + "/" + 
           parameters.get("database")    + "/" + 
           parameters.get("collection") + "-->";
      }
    }

    return unavailContent;
  } 


  // Content: revisions
  // ==================

  public NodeRevisionContent retrieveRevisionContent(Uri uri, NodeRevisionDescriptor descriptor)
					    throws ServiceAccessException,
						   RevisionNotFoundException {

    if (logger.isLoggable(Level.FINE)) 
       logger.entering(CLASSNAME, 
                "retrieveRevisionContent",
                new Object[] {uri, descriptor!=null ? (descriptor.getRevisionNumber()+"@"+descriptor.getBranchName()) : null});

    NodeRevisionContent nrc = new NodeRevisionContent();
    String              relUri   = uri.getRelative();
    UriHandler          urih     = new UriHandler(relUri);

    // Only the root or UNAVAIL_FILE pass this check, so any other path reports the revision as
    // missing.
    if (!urih.isValid()) {

      // If the URL is not the URL of the XDAV file in the
      // unavailable collection: must not happen anyway ...
      // see retrieveObject()
      throw new RevisionNotFoundException(uri.toString(), 
                                               descriptor.getRevisionNumber());
    }

    // retrieveObject sets the member's content length to the text length, so the member always
    // gets the full text, while a descriptor with length 0 yields a content object with nothing
    // set.
    if (descriptor.getContentLength() > 0) {
       nrc.setContent(unavailContent().toCharArray());
    }

    if (logger.isLoggable(Level.FINE)) 
      logger.exiting(CLASSNAME, "retrieveRevisionContent", nrc);

    return nrc;
  }

  public void createRevisionContent(Uri uri, NodeRevisionDescriptor descriptor,
				    NodeRevisionContent content)
					    throws ServiceAccessException,
						   RevisionAlreadyExistException {

    if (logger.isLoggable(Level.FINE)) 
       logger.entering(CLASSNAME,
                "createRevisionContent",
                new Object[] {uri,descriptor!=null ? (descriptor.getRevisionNumber()+"@"+descriptor.getBranchName()) : null,
                               content});

    String uri2 = uri.getRelative();

    // Only the collection root, a relative path of "" or "/", is handed to XMemoryStore; every
    // other path, UNAVAIL_FILE included, is refused.
    if ("".equals(uri2) || "/".equals(uri2))
    {
       super.createRevisionContent(uri,descriptor,content);
    }
    else
    {
       throw new ServiceAccessException(this,
        new ForbiddenException(uri.toString(),
          new XForbiddenException("The store is unavailable")));
    }

    if (logger.isLoggable(Level.FINE)) 
       logger.exiting(CLASSNAME, "createRevisionContent");
  }

  public void storeRevisionContent(Uri uri, NodeRevisionDescriptor descriptor,
				   NodeRevisionContent content)
					    throws ServiceAccessException,
						   RevisionNotFoundException {

    if (logger.isLoggable(Level.FINE)) 
       logger.entering(CLASSNAME,
                "storeRevisionContent",
                new Object[] {uri,descriptor!=null ? (descriptor.getRevisionNumber()+"@"+descriptor.getBranchName()) : null,
                               content});

    String uri2 = uri.getRelative();

    // Same root-only rule as createRevisionContent.
    if ("".equals(uri2) || "/".equals(uri2)) {
       super.storeRevisionContent(uri,descriptor,content);
    } else {
       throw new ServiceAccessException(this, 
        new ForbiddenException(uri.toString(), 
          new XForbiddenException("The store is unavailable")));
    }

    if (logger.isLoggable(Level.FINE)) 
       logger.exiting(CLASSNAME, "storeRevisionContent");
  }

  // Descriptors
  // ===========

  public ObjectNode retrieveObject(Uri uri)
			    throws ServiceAccessException,
				   ObjectNotFoundException {

    if (logger.isLoggable(Level.FINE)) 
       logger.entering(CLASSNAME, "retrieveObject", new Object[] {uri});

    String            uuri     = uri.toString();
    Vector            children = new Vector();
    // Nodes are keyed by the full URI string, not the relative path, and a cached node is returned
    // as is, so the creation below runs once per URI.
    ObjectNode        node     = (ObjectNode) objects.get(uuri);

    if (node == null) {

      String              relUri   = uri.getRelative();
      UriHandler          urih     = new UriHandler(relUri);

      // The root is never created here: until createObject stores it, a lookup of the root fails
      // with ObjectNotFoundException, as does every path other than UNAVAIL_FILE.
      if (!urih.isValid() || urih.isRoot())
        throw new ObjectNotFoundException(uri);
      
      NodeRevisionDescriptor ndesc = XDescriptors.createMemberNRD(uuri);
      NodeRevisionDescriptors descs = XDescriptors.createNRDs(uuri);
      NodeRevisionContent nrc  = new NodeRevisionContent();

      nrc.setContent(unavailContent().toCharArray());
      // The length is the character count of the text, for example 250 for a 250-character
      // document; being positive, it makes retrieveRevisionContent return the text.
      ndesc.setContentLength(unavailContent().length());

      // Descriptors, descriptor and content are registered under the same full-URI key as the
      // node, so all four maps stay in step for this member.
      descriptors.put(uuri, descs);
      descriptor.put(uuri, ndesc);
      content.put(uuri, nrc);

      // The member is a leaf, so both vectors are empty.
      node = new SubjectNode(uuri, children, new Vector());
      objects.put(uuri, node);
    }

    if (logger.isLoggable(Level.FINE)) 
      logger.exiting(CLASSNAME, "retrieveObject", 
                     node!=null ? node.getUri() : null);

    return node;
  }

  public void storeObject(Uri uri, ObjectNode node)
		   throws ServiceAccessException,
			  ObjectNotFoundException {

    if (logger.isLoggable(Level.FINE)) 
       logger.entering(CLASSNAME, "storeObject", 
                       new Object[] {uri, node!=null ? node.getUri() : null});

    if (logger.isLoggable(Level.FINE)) 
        logger.exiting(CLASSNAME, "storeObject");

    // Only the collection root may be stored, so that it can be set up, and it keeps the file as
    // its child; the exit trace is written before the throw, because nothing can run after it.
    String uri2 = uri.getRelative();
    if ("".equals(uri2) || "/".equals(uri2)) {
       ObjectNode file = new SubjectNode(uri.toString() + "/" + UNAVAIL_FILE);
       if (!node.hasChild(file))
          node.addChild(file);
       super.storeObject(uri, node);
       return;
    }
    throw new ServiceAccessException(this, 
      new ForbiddenException(uri.toString(), 
        new XForbiddenException("The store is unavailable")));
  }

  public void createObject(Uri uri, ObjectNode node)
        throws ServiceAccessException,
               ObjectAlreadyExistsException {

    if (logger.isLoggable(Level.FINE)) 
       logger.entering(CLASSNAME, "createObject", 
                new Object[] {uri, node!=null ? node.getUri() : null});

    String uuri = uri.toString();

    // The check uses the same full-URI key as retrieveObject, so a second create for any path is
    // rejected.
    if (objects.get(uuri) != null) {
        throw new ObjectAlreadyExistsException(uuri);
    }

    Vector children = new Vector();
    String relUri   = uri.getRelative();
    UriHandler urih = new UriHandler(relUri);

    // Paths outside the collection are refused as forbidden instead of being created.
    if (!urih.isValid()) {

       throw new ServiceAccessException(this, 
       new ForbiddenException(uri.toString(), 
          new XForbiddenException("The store is unavailable")));
    }

    // The root lists the file as its only child; a root of "/files" gets the child
    // "/files/ServiceInitializationFailedException.xml".
    if (urih.isRoot())
       children.add(uuri + "/" + UNAVAIL_FILE);

    node = new SubjectNode(uuri, children, new Vector());
    // If this runs for the UNAVAIL_FILE path before any read, it stores a node without descriptors
    // or content, and retrieveObject will then return that cached node without creating them.
    objects.put(uuri, node);

    if (logger.isLoggable(Level.FINE)) 
        logger.exiting(CLASSNAME, "createObject");
  }

   // Revision descriptors
   // ====================

   public void createRevisionDescriptors( Uri uri,
					  NodeRevisionDescriptors revisionDescriptors )
				throws ServiceAccessException {

     if (logger.isLoggable(Level.FINE)) 
        logger.entering(CLASSNAME, "createRevisionDescriptors",
                new Object[] {uri, revisionDescriptors!=null ? revisionDescriptors.getUri() : null});

     String uuri = uri.getRelative();

     // Root-only delegation, as in createRevisionContent.
     if ("".equals(uuri) || "/".equals(uuri))
     {
       super.createRevisionDescriptors(uri,revisionDescriptors);
     }
     else
     {
       throw new ServiceAccessException(this,
         new ForbiddenException(uri.toString(),
           new XForbiddenException("The store is unavailable")));
     }

     if (logger.isLoggable(Level.FINE)) 
       logger.exiting(CLASSNAME, "createRevisionDescriptors");
   }


   public void storeRevisionDescriptors( Uri uri,
					      NodeRevisionDescriptors revisionDescriptors )
				    throws ServiceAccessException,
					   RevisionDescriptorNotFoundException {

     if (logger.isLoggable(Level.FINE)) 
        logger.entering(CLASSNAME,
                 "storeRevisionDescriptors",
                 new Object[] {uri,revisionDescriptors!=null ? revisionDescriptors.getUri() : null});

     String  uuri = uri.getRelative();

     if ("".equals(uuri) || "/".equals(uuri)) {
       super.createRevisionDescriptors(uri,revisionDescriptors);
     } else {
       throw new ServiceAccessException(this, 
         new ForbiddenException(uri.toString(), 
           new XForbiddenException("The store is unavailable")));
     }

     if (logger.isLoggable(Level.FINE)) 
        logger.exiting(CLASSNAME, "storeRevisionDescriptors");
   }


   public void createRevisionDescriptor( Uri uri,
					 NodeRevisionDescriptor revisionDescriptor )
			       throws ServiceAccessException {

     if (logger.isLoggable(Level.FINE)) 
        logger.entering(CLASSNAME, "createRevisionDescriptor",
                 new Object[] {uri,revisionDescriptor!=null ? (revisionDescriptor.getRevisionNumber()+"@"+revisionDescriptor.getBranchName()) : null});

     String uuri = uri.getRelative();

     // Root-only delegation; the member's descriptor is created by retrieveObject instead.
     if ("".equals(uuri) || "/".equals(uuri)) {
       super.createRevisionDescriptor(uri,revisionDescriptor);
     } else {

       throw new ServiceAccessException(this, 
       new ForbiddenException(uri.toString(), 
         new XForbiddenException("The store is unavailable")));

     }
     if (logger.isLoggable(Level.FINE)) 
	logger.exiting(CLASSNAME, "createRevisionDescriptor");
   }


   public void storeRevisionDescriptor( Uri uri,
					    NodeRevisionDescriptor revisionDescriptor )
				 throws ServiceAccessException,
					RevisionDescriptorNotFoundException {

     if (logger.isLoggable(Level.FINE)) 
	logger.entering(CLASSNAME, "storeRevisionDescriptor",
                new Object[] {uri,revisionDescriptor!=null ? (revisionDescriptor.getRevisionNumber()+"@"+revisionDescriptor.getBranchName()) : null});

     String  uuri = uri.getRelative();

     if ("".equals(uuri) || "/".equals(uuri)) {
	super.storeRevisionDescriptor(uri,revisionDescriptor);
     } else {

       throw new ServiceAccessException(this, 
         new ForbiddenException(uri.toString(), 
           new XForbiddenException("The store is unavailable")));

     }

     if (logger.isLoggable(Level.FINE)) 
	logger.exiting(CLASSNAME, "storeRevisionDescriptor");
   }


   public void removeRevisionDescriptor( Uri uri,
					 NodeRevisionNumber revisionNumber )
			       throws ServiceAccessException {

     if (logger.isLoggable(Level.FINE)) 
	logger.entering(CLASSNAME, "removeRevisionDescriptor",
			new Object[] {uri, revisionNumber});

     // we must never remove the descriptors, as this implementation 
     // maintains a collection which must not be removed in any circumstances.
     if (logger.isLoggable(Level.FINE)) 
	logger.exiting(CLASSNAME, "removeRevisionDescriptor");

     // Thrown for every path, the root included.
     throw new ServiceAccessException(this, 
       new ForbiddenException(uri.toString(), 
         new XForbiddenException("The store is unavailable")));
   }


  /**
   * Splits a relative path on "/"; StringTokenizer drops empty segments, so "" and "/" give zero
   * tokens and "/x.xml" and "x.xml/" both give one.
   */
  static class UriHandler {

    String[] tokens = null;

    UriHandler(String uri) {


        StringTokenizer st = new StringTokenizer(uri, "/");
        int             n  = st.countTokens();

        tokens = new String[n];
        for (int i = 0; i < n; i++) tokens[i] = st.nextToken();
    }

    /**
     * The valid URLs are: 
     *    the collection URL itself
     * and
     *    collection URL/UNAVAIL_FILE
     */
    boolean isValid() {

      // Two or more segments, such as "/a/b", point below the collection's single level.
      if (tokens.length > 1) {

         return false;
      }

      else if (tokens.length == 1 && 
                !tokens[0].equals(UNAVAIL_FILE)) {

         return false;
      }

      // Reached with zero tokens (the root) or exactly one token equal to UNAVAIL_FILE; the
      // comparison is case-sensitive.
      return true;
    }

    boolean isUnavailFile() {

      // True for "/ServiceInitializationFailedException.xml" and the same name without the slash.
      return isValid() && tokens.length == 1;
    }

    boolean isRoot() {

      // True for "", "/" and "//", since all tokenize to nothing.
      return isValid() && tokens.length == 0;
    }
   }
}
