/*
 * Creates the WebDAV document node for one piece of stored content and places it in the collection
 * tree. createResource first has the nested CollectionCreator build the parent path. If the URI is
 * new, it reads the content's MIME type, adds a file suffix from the shared MIME mapping, writes
 * the member descriptor through nodeCreator and adds the suffixed name to its parent's child list.
 * Both creators use the same XUtilDbSession, and each write is committed separately.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.IContent;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.XContentId;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;
import com.zallador.xtools.xdav.util.XMimeMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionNumber;

public class ResourceCreator implements XGlobals, INodeCreator {

  private static final String LOGNAME = LoggerUtil.getThisClassName();
  private static Logger logger = LoggerFactory.getLogger(LOGNAME);

   private XUtilDbSession dbSession;
   private String taminoCollection;
   private String store;

   /**
    * Built with the same session, collection and store, so branch and child-list writes go to the
    * same place as the node writes.
    */
   private CollectionCreator collectionCreator;

   /**
    * Shared by all instances; the constructor builds a new mapping only when this is null, and if
    * that fails it stays null and names get no suffix.
    */
   private static XMimeMapping mimeMap = XMimeMapping.mimeTypeMap;

   public ResourceCreator(XUtilDbSession dbSession, String taminoCollection, String store) {
      this.dbSession = dbSession;
      this.taminoCollection = taminoCollection;
      this.store = store;
      collectionCreator = new CollectionCreator(dbSession, taminoCollection, store);
      if (mimeMap == null)
         try {mimeMap = new XMimeMapping();} catch (XException xx) {xx.printStackTrace();}
   }

   public void createResource(Object contentId, String uri) {

     if (logger.isLoggable(Level.FINE)) logger.entering(LOGNAME, "createResource", new Object[] { contentId, uri});

     int lastSlashPosition = uri.lastIndexOf("/");
     // A URI with no slash gets no parent branch; for "/a/b/doc" the branch "/a/b" is created
     // first.
     if (lastSlashPosition != -1) collectionCreator.branchCreator(uri.substring(0, lastSlashPosition));

     try {

       // The first existence test uses the URI as given; the suffixed name is tested again before
       // writing.
       if (!dbSession.testIfUriExists(taminoCollection, uri)) {

         String newBaseUri = uri;
         String mimeType = dbSession.getMimeType
            (new XContentId((String)contentId));
         // Keeps only the part before the first ';', so "text/xml; charset=UTF-8" becomes
         // "text/xml".
         StringTokenizer st = new StringTokenizer (mimeType,";");

         if (st.hasMoreTokens ())
               mimeType = st.nextToken();

         String suffix = "";

         if (mimeType != "" && mimeMap != null) {
            // Only the first extension listed for the type is used; if "xml" comes first,
            // "/a/b/doc" becomes "/a/b/doc.xml".
            Iterator iter = mimeMap.getExtensions(mimeType).iterator();
            if (iter.hasNext()) suffix = "." + (String)iter.next();
         }
         String name = newBaseUri + suffix;

         if (!dbSession.testIfUriExists(taminoCollection, name)) {
         nodeCreator(contentId, name, mimeType);
         // The parent is everything before the last slash of the suffixed name, for example "/a/b"
         // for "/a/b/doc.xml".
         String parentUri = name.substring(0, name.lastIndexOf("/"));
         if (dbSession.testIfUriExists(taminoCollection, name))
            collectionCreator.addChildEntry(parentUri, name);
         }
       }

     } catch(XException xx){ xx.printStackTrace(); }

     if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "createResource");
   }

   /**
    * Writes a member descriptor for uri that points at contentId, with the length and type filled
    * in on its revision 1.0 descriptor.
    */
   public void nodeCreator(Object contentId, String uri, String mimeType) {

     if (logger.isLoggable(Level.FINE)) logger.entering(LOGNAME, "nodeCreator", new Object[] { uri, contentId, mimeType});

     try {
       IContent contentObject = dbSession.readContent((String)contentId);
       // The length is the byte count of the stored content, or 0 when no content object is
       // returned.
       long contentLength = 0;
       if (contentObject != null) {
          contentLength = contentObject.getContent().getContentBytes().length;
       }

       XDescriptors descriptors = XDescriptors.createMemberDescriptor(taminoCollection, uri, false, (String)contentId);
       NodeRevisionDescriptor rvd = descriptors.getRevisionDescriptor(new NodeRevisionNumber(1,0));
       rvd.setContentLength(contentLength);
       rvd.setContentType(mimeType);
       // The edited revision descriptor is removed and set again so the descriptors object holds
       // the updated one.
       descriptors.removeRevisionDescriptor(rvd);
       descriptors.setRevisionDescriptor(rvd);
       List descriptorsList = new ArrayList();
       descriptorsList.add(descriptors);
       dbSession.processDescriptors(descriptorsList);
       dbSession.commit();
     } catch(XException xx){ xx.printStackTrace(); }

     if (logger.isLoggable(Level.FINE)) logger.exiting(LOGNAME, "nodeCreator");
   }

   /**
    * Builds a node name as "/Document_" followed by the id that XContentId takes from the content
    * id.
    */
   public String createNodeName(String contentId) {
     return "/Document_" + new XContentId(contentId).getId();
   }
}
