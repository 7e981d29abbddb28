/*
 * Keeps one WebDAV resource's metadata as a JDOM document whose root holds an object node, the
 * revision-descriptors history, a list of revision descriptors, locks and permissions, and
 * converts these to and from the Slide content, lock and security objects. Every set or remove
 * call edits the tree and then reports to an XStateMachine, whose active-aspects count is written
 * back into the root's "aspects" attribute whenever the document is handed out or printed. Most
 * mutators call prepare first, so callers must clear readOnly before changing content. A
 * "modCount" revision property, mirrored in a cached field, is carried onto each newly stored
 * descriptor and is bumped by unTlock. Static factories build fresh member and collection
 * instances with default Slide descriptors.
 */
package com.zallador.xtools.xdav.jdomobjects;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.IDescriptors;
import com.zallador.xtools.xdav.common.IDescriptorsDocument;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.XMimeMapping;
import com.zallador.xtools.xdav.util.XUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.slide.content.NodeProperty;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.lock.NodeLock;
import org.apache.slide.security.NodePermission;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.SubjectNode;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class XDescriptors extends XJdom implements IDescriptors,
                                                   IDescriptorsDocument,
                                                   XGlobals
  {
    /**
     * Logger name taken from this class; CLASSNAME is its plain form and is passed to
     * entering/exiting/fine as the source class.
     */
    private static final String LOGNAME = LoggerUtil.getThisClassName ();
    private static final String CLASSNAME = (new ClassName (LOGNAME)).getPlainName();
    
    private static Logger logger      = LoggerFactory.getLogger (LOGNAME);                                                      // Trace   
    /**
     * Tracing for tlock and unTlock uses their own logger categories, derived from LOGNAME, so
     * these calls can be traced without turning on FINE for the whole class.
     */
    private static Logger tlockLogger    = LoggerFactory.getLogger (LOGNAME + ".tlock");                                                      // Trace   
    private static Logger unTlockLogger    = LoggerFactory.getLogger (LOGNAME + ".unTlock");                                                      // Trace   
    /** 
     * The default MIME type for binary files.
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";


    /**
     * Tracks the aspects set and removed on this instance; its state and active-aspects count feed
     * getState, isDeleted, getClone and the "aspects" root attribute.
     */
    private XStateMachine stateMachine;
    /**
     * Starts true, so any mutator that calls prepare throws IllegalStateException until
     * setReadOnly(false) is called.
     */
    private boolean readOnly = true;
    /**
     * Tlock bookkeeping set by tlock and cleared by unTlock: the flag, the thread that set it, and
     * the time of setting in milliseconds (0 when unlocked).
     */
    private boolean tlocked = false;
    private Thread tlockedBy = null;
    private long tlockedAt = 0;
    /**
     * Cached modCount; getPropertyValue("modCount") falls back to it when no revision descriptor
     * holds the property, and setPropertyValue updates it whenever "modCount" is written as a
     * String.
     */
    private long modCount = 0;
    
    private Document descriptorsDocument;
    private Element  rootElement;
    private String   uri;
    /**
     * These three elements are attached to a new root by the first constructor; the document
     * constructor replaces them with the children found in the loaded root.
     */
    private Element  descriptorListElement = new Element ("descriptorList");
    private Element  locksElement = new Element ("locks");
    private Element  permissionsElement = new Element ("permissions");
    /**
     * Counts grants made through this instance; revokePermissions hands the count to the state
     * machine so it can drop that many aspects at once.
     */
    private int activePermissions;
    private int activeLocks;
    
       
    // For creating a new one
    public XDescriptors (String rootElementName,
                         String uri)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "<init>", new Object[] {rootElementName, uri});

        // Builds a new root carrying the uri, then the empty descriptorList, locks and permissions
        // containers in that order; objectNode and descriptors elements are appended later by
        // their setters.
        rootElement = new Element (rootElementName);
        this.uri = uri;
        rootElement.setAttribute (new Attribute ("uri", uri));
        descriptorsDocument = new Document (rootElement);
        rootElement.addContent (descriptorListElement);
        rootElement.addContent (locksElement);
        rootElement.addContent (permissionsElement);
        rootElement.setAttribute ("dtdVersion", "0.1");
        // Aspects starts at "0" and is rewritten from the state machine by getDocument and
        // toString.
        rootElement.setAttribute ("aspects", "0");

        stateMachine = new XStateMachine (uri);
        // initNew marks the instance as newly created, as opposed to initDb or initClone in the
        // document constructor.
        stateMachine.initNew ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "<init>");
      }

    
    
    
    // From a JDOM document
    public XDescriptors (Document document)
      {
        // A state of 0 selects initDb in the three-argument constructor, meaning the document is
        // treated as freshly read from storage.
        this (document, 0);
      }
      
    protected XDescriptors (Document document, int state)
      {
        this (document, state, 0);
      }
      
    /**
     * Wraps an existing tree without copying it: uri and the three container elements are read
     * from the root, so the document must already have the layout the first constructor builds.
     */
    protected XDescriptors (Document document, int state, long modCount)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "<init>", new Object[] {document, new Integer (state)});
        
        this.modCount = modCount;
        descriptorsDocument = document;
        rootElement = descriptorsDocument.getRootElement ();
        uri = rootElement.getAttributeValue ("uri");
        descriptorListElement = rootElement.getChild ("descriptorList");
        locksElement = rootElement.getChild ("locks");
        permissionsElement = rootElement.getChild ("permissions");
        stateMachine = new XStateMachine (uri);
        try
          {
            // The stored aspect count seeds the state machine; a non-integer "aspects" value is
            // turned into an unchecked RuntimeException with no message.
            int aspects = rootElement.getAttribute ("aspects").getIntValue ();

            // State 0 means loaded from the database, otherwise a clone
            if (state == 0)
              stateMachine.initDb (aspects);
            else
              stateMachine.initClone (aspects, state);
          }
        catch (DataConversionException x)
          {
            throw new RuntimeException ();
          }
         
        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "<init>");
      }


    public int getState ()
      {
        return stateMachine.state ();
      }

    public String getUri ()
      {
        return uri;
      }
    
    /**
     * Unlike the other setters this does not call prepare, so it works on a read-only instance; a
     * second objectNode is refused with IllegalStateException.
     */
    public void setObjectNode (ObjectNode objectNode)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "setObjectNode", new Object[] {objectNode});

        // The element is built before the duplicate check, so a rejected call still converts the
        // ObjectNode.
        Element element = new XObjectNode (objectNode).getElement ();

        if (rootElement.getChild ("objectNode") != null)
          throw new IllegalStateException ();
        rootElement.addContent (element);

        stateMachine.set ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "setObjectNode");
      }

    public ObjectNode getObjectNode ()
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "getObjectNode");

        // Reads back whatever objectNode child exists; the uri is passed because the converter
        // needs it to rebuild the Slide node.
        Element element = rootElement.getChild ("objectNode");
        ObjectNode objectNode = (new XObjectNode (element, uri)).getObjectNode ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "getObjectNode", objectNode);

        return objectNode;
      }

    /**
     * Always returns true and always reports a removal to the state machine, even when no
     * objectNode child was present.
     */
    public boolean removeObjectNode ()
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "removeObjectNode");

        Element element = rootElement.getChild ("objectNode");
        rootElement.getContent ().remove (element);

        stateMachine.remove ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "removeObjectNode");

        return true;
      }

    public void setRevisionDescriptors (NodeRevisionDescriptors descriptors)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "setRevisionDescriptors", new Object[] {descriptors});

        // Requires a writable instance; no check is made for an existing descriptors element, so
        // repeated calls append further children while getRevisionDescriptors reads only the
        // first.
        prepare ();

        Element element = new XNodeRevisionDescriptors (descriptors).getElement ();

        rootElement.addContent (element);

        stateMachine.set ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "setRevisionDescriptors");
      }

    public NodeRevisionDescriptors getRevisionDescriptors ()
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "getRevisionDescriptors");

        Element element = rootElement.getChild ("descriptors");
        NodeRevisionDescriptors descriptors = (new XNodeRevisionDescriptors (element, uri)).getDescriptors ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "getRevisionDescriptors", descriptors);

        return descriptors;
      }

    public boolean removeRevisionDescriptors (NodeRevisionDescriptors descriptors)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "removeRevisionDescriptors", new Object[] {descriptors});

        // found reports whether a descriptors child existed, but the state machine is told of a
        // removal in either case.
        boolean found = true;

        Element element = rootElement.getChild ("descriptors");
        if (element == null)
          found = false;

        rootElement.getChildren ().remove (element);

        stateMachine.remove ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "removeRevisionDescriptors", new Boolean (found));

        return found;
      }

    public void setRevisionDescriptor (NodeRevisionDescriptor descriptor)
      {
        // The one-argument form always carries the current modCount onto the stored descriptor.
        setRevisionDescriptor (descriptor, true);
      }
      

    public void setRevisionDescriptor (NodeRevisionDescriptor descriptor,
                                       boolean incrementModCount)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "setRevisionDescriptor", new Object[] {descriptor});

        prepare ();

        // Copies the current modCount onto the incoming descriptor so a replaced revision keeps
        // the counter. When called from setPropertyValue the latest descriptor has already been
        // removed, so the lookup falls back to the cached field: with cache 7, the re-added
        // descriptor gets "7". A non-String value becomes "0".
        if (incrementModCount)  // copy and save modCount on properties
          {
            Object value = getPropertyValue ("modCount");
            if (! (value instanceof String))
              value = String.valueOf (0);
            descriptor.setProperty ("modCount", value);
          }
          
        Element element = new XNodeRevisionDescriptor (descriptor).getElement ();
        
        // Appended without checking for an existing descriptor with the same revision number;
        // setPropertyValue removes the old one first to avoid duplicates.
        descriptorListElement.addContent (element);

        stateMachine.set ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "setRevisionDescriptor");
      }
      
    public NodeRevisionDescriptor getRevisionDescriptor (NodeRevisionNumber revisionNumber)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "getRevisionDescriptor", new Object[] {revisionNumber});

        NodeRevisionDescriptor descriptor = null;
        
        // A null revision number yields null rather than an exception; otherwise the descriptor is
        // found in descriptorList by the revision number's string form, such as "1.0".
        if (revisionNumber != null)
          {
            String revisionNumberString = revisionNumber.toString ();
            
            List list = descriptorListElement.getChildren ();
            
            XNodeRevisionDescriptor xNodeRevisionDescriptor = XNodeRevisionDescriptor.getXElement (list, revisionNumberString);
            
            descriptor = xNodeRevisionDescriptor == null ? null
                                                         : xNodeRevisionDescriptor.getDescriptor ();

          }  

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "getRevisionDescriptor", descriptor);

        return descriptor;
      }


    public boolean removeRevisionDescriptor (NodeRevisionDescriptor descriptor)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "removeRevisionDescriptor", new Object[] {descriptor});

        boolean found = true;

        // Matches by revision number only, so any stored descriptor with that number is removed
        // regardless of its other fields.
        String revisionNumberString = descriptor.getRevisionNumber ().toString ();

        List list = descriptorListElement.getChildren ();
        Element element = XNodeRevisionDescriptor.getElement (list, revisionNumberString);

        if (element == null)
          found = false;

        // The state machine is told of a removal even when found is false.
        list.remove (element);

        stateMachine.remove ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "getRevisionDescriptor", new Boolean (found));

        return found;
      }

    private Element createNodeRevisionNumberElement (NodeRevisionNumber nodeRevisionNumber)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "createNodeRevisionNumberElement", new Object[] {nodeRevisionNumber});

        Element element = new Element ("revisionNumber");
        element.setAttribute ("revisionNumber", nodeRevisionNumber.toString ());

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "createNodeRevisionNumberElement", element);

        return element;
      }
        
    public void grantPermission (NodePermission nodePermission)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "grantPermission", new Object[] {nodePermission});

        // A permission is stored as one nodePermission element whose booleans are written as
        // "true"/"false", the format createPermission reads back.
        Element permission = new Element ("nodePermission");

        prepare ();

        permission.setAttribute ("objectUri", nodePermission.getObjectUri ());
        permission.setAttribute ("subjectUri", nodePermission.getSubjectUri ());
        permission.setAttribute ("actionUri", nodePermission.getActionUri ());
        permission.setAttribute ("inheritance", nodePermission.isInheritable () ? "true" : "false");
        permission.setAttribute ("negative", nodePermission.isNegative () ? "true" : "false");

        permissionsElement.addContent (permission);
        
        ++activePermissions;
 
        stateMachine.set ();
        
        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "grantPermission");
      }

    public boolean revokePermission (NodePermission nodePermission)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "revokePermission", new Object[] {nodePermission});

        boolean found = false;
        
        // Each stored element is rebuilt into a NodePermission and compared with equals, so all
        // five fields must match; only the first match is removed, leaving any duplicates.
        List list = rootElement.getChild ("permissions").getContent ();
        Iterator iterator = list.iterator ();

        String key = (new Integer (nodePermission.hashCode ())).toString ();

        while (iterator.hasNext () && ! found)
          {
            Element element = (Element) iterator.next ();
            if (! nodePermission.equals (createPermission (element)))
              continue;

            list.remove (element);
            found = true;
            stateMachine.remove ();
            --activePermissions;
            break;
          }

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "revokePermission", new Boolean (found));

        return found;
      }

    public boolean revokePermissions ()
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "revokePermissions");

        // Clears every child, including permissions loaded from the document, but reports only the
        // activePermissions count to the state machine before zeroing it.
        rootElement.getChild ("permissions").getContent ().clear ();
        stateMachine.remove (activePermissions);
        activePermissions = 0;
        
        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "revokePermissions", new Boolean (true));

        return true;
      }


    public Enumeration getPermissions ()
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "getPermissions");

        // Returns a snapshot: later grants or revokes do not change an Enumeration already handed
        // out.
        List list = rootElement.getChild ("permissions").getChildren ();
        Vector vector = new Vector (list.size ());

        for (Iterator iterator = list.iterator (); iterator.hasNext (); )
          {
            Element permission = (Element) iterator.next ();
            vector.add (createPermission (permission));
          }

        Enumeration enumeration = vector.elements ();
        
        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "getPermissions", enumeration);
        
        return enumeration;
      }

    /**
     * Any attribute value other than exactly "true" yields false for inheritance and negative.
     */
    private NodePermission createPermission (Element e)
      {
        return new NodePermission (e.getAttributeValue ("objectUri"),
                                   e.getAttributeValue ("subjectUri"),
                                   e.getAttributeValue ("actionUri"),
                                   e.getAttributeValue ("inheritance").equals ("true") ? true : false,
                                   e.getAttributeValue ("negative").equals ("true") ? true : false);
      }


    public void setNodeLock (NodeLock nodeLock)
      {                           
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "setNodeLock", new Object[] {nodeLock});
      
        // Locks, like permissions, need a writable instance; duplicates of the same lockId are not
        // checked for.
        prepare ();
        
        String stringDate = null;
        // DATE_FORMATTER is shared across instances, so formatting and parsing are done while
        // holding its monitor to keep concurrent callers from interleaving on it.
        synchronized (DATE_FORMATTER)
          {
            stringDate = DATE_FORMATTER.format (nodeLock.getExpirationDate ());
          }

        Element element = new Element ("nodeLock");
        element.setAttribute ("lockId", nodeLock.getLockId ());
        element.setAttribute ("objectUri", nodeLock.getObjectUri ());
        element.setAttribute ("subjectUri", nodeLock.getSubjectUri ());
        element.setAttribute ("typeUri", nodeLock.getTypeUri ());
        element.setAttribute ("expirationDate", stringDate);
        element.setAttribute ("inheritance", nodeLock.isInheritable () ? "true" : "false");
        element.setAttribute ("exclusive", nodeLock.isExclusive () ? "true" : "false");

        locksElement.addContent (element);
        
        stateMachine.set ();
        
        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "setNodeLock");
      }

    public boolean removeLock (NodeLock nodeLock)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "removeLock", new Object[] {nodeLock});

        prepare ();
        
        boolean found = false;
        
        Element locks = rootElement.getChild ("locks");
        String lockId = nodeLock.getLockId ();
        // Locks are matched by lockId alone; the loop stops at the first match, so only one
        // element with that id is removed.
        for (Iterator it = locks.getChildren ().iterator (); it.hasNext (); )
          {
            Element lock = (Element) it.next ();
            if (lock.getAttributeValue ("lockId").equals (lockId))
              {
                locks.getContent ().remove (lock);
                found = true;
                stateMachine.remove ();
                break;
              }
          }
 
        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "removeLock", new Boolean (found));

        return found;
      }

    public Enumeration getLocks ()
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "getLocks");

        // Rebuilds each stored lock; the expirationDate must parse with the same shared formatter
        // that setNodeLock used, and one unparseable date aborts the whole call with
        // IllegalStateException.
        List list = rootElement.getChild ("locks").getChildren ();
        Vector vector = new Vector (list.size ());

        for (Iterator iterator = list.iterator (); iterator.hasNext (); )
          {
            Element element = (Element) iterator.next ();
            try
              {
                String stringDate = element.getAttributeValue ("expirationDate");
                Date date = null;
                synchronized (DATE_FORMATTER)
                  {
                    date = DATE_FORMATTER.parse (stringDate);
                  }
                
                NodeLock nodeLock = new NodeLock (element.getAttributeValue ("lockId"),
                                                  element.getAttributeValue ("objectUri"),
                                                  element.getAttributeValue ("subjectUri"),
                                                  element.getAttributeValue ("typeUri"),
                                                  date,
                                                  element.getAttributeValue ("inheritance").equals ("true") ? true : false,
                                                  element.getAttributeValue ("exclusive").equals ("true") ? true : false);
                vector.add (nodeLock);
              }
            catch (ParseException px)
              {
                px.printStackTrace ();
                throw new IllegalStateException ();
              }
          }

        Enumeration enumeration = vector.elements ();

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "removeLock", enumeration);

        return enumeration;
      }
      
    /**
     * Guard used by mutators: throws IllegalStateException while readOnly is true.
     */
    private void prepare ()
      {
        if (readOnly)
          throw new IllegalStateException ();
      }
      

    /**
     * Refreshes the aspects attribute from the state machine before returning the live tree, so
     * callers always see the current count; the returned document is not a copy.
     */
    public Document getDocument ()
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "getDocument");
          
        rootElement.getAttribute ("aspects").setValue (new Integer (stateMachine.getActiveAspects ()).toString ());
        
        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "getDocument", descriptorsDocument);

        return descriptorsDocument;
      }


    public String getDescriptorsId ()
      {
        throw new UnsupportedOperationException ();
      }
    public void setDescriptorsId (String piname)
      {
        throw new UnsupportedOperationException (); 
     }

    
    /**
     * Also refreshes the aspects attribute, then pretty-prints with two-space indent and new
     * lines; if output fails the exception is swallowed and null is returned.
     */
    public String toString ()
      {
        XMLOutputter outp = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
        String tmpDoc = null;
        
        rootElement.getAttribute ("aspects").setValue (new Integer (stateMachine.getActiveAspects ()).toString ());
        try
          {
            tmpDoc = outp.outputString (descriptorsDocument);
          }
        catch(Exception ex) {} 
         
        return tmpDoc;  
      }


    public void setReadOnly (boolean readOnly)
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "setReadOnly", new Object[] {new Boolean (readOnly)});

        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "setReadOnly");

        // The flag is only stored here; it takes effect at the next prepare call.
        this.readOnly = readOnly;
      }

    public boolean isReadOnly ()
      {
        return readOnly;
      }


    /**
     * Reports deleted when the state machine's state is 2 or 3.
     */
    public boolean isDeleted ()
      {
        return (stateMachine.state () == 3) || (stateMachine.state () == 2);
      }


    /**
     * Clones the whole JDOM tree, a deep copy in JDOM, and passes the current state, which is
     * non-zero after initNew or later changes and so selects initClone. The clone keeps modCount
     * but starts read-only with no tlock and a zero permission count.
     */
    public IDescriptors getClone ()
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (CLASSNAME, "getClone");
          
        Document documentFoo = (Document) descriptorsDocument.clone ();
        XDescriptors clone = new XDescriptors (documentFoo, stateMachine.state (), modCount);
        
        if (logger.isLoggable (Level.FINE))
          logger.exiting (CLASSNAME, "getClone", clone);
          
        return clone;
      }
      

    /**
     * Lets the state machine record that pending changes were committed.
     */
    public void commitEvent ()
      {
        stateMachine.commit ();
      }
      

    public synchronized boolean isTlocked ()
      {
        return tlocked;
      }

    /**
     * Reads the counter from the latest revision's descriptor, not the cached field; returns -1
     * when no revision descriptors exist and 0 when the property is missing or not a number.
     */
    public long getModCount ()
      {
        boolean readOnly = this.readOnly;        
        
        // -1 if there are no revision descriptors
        long revisionNumber;
        NodeRevisionDescriptors revisionDescriptors = getRevisionDescriptors ();
        if (revisionDescriptors != null)
          {
            NodeRevisionDescriptor instanceNodeRevisionDescriptor = getRevisionDescriptor (revisionDescriptors.getLatestRevision ());
            revisionNumber = getModCount (instanceNodeRevisionDescriptor);
          }
        else
          revisionNumber = -1;         
       
        return revisionNumber;
      }

    public Thread getTlockedBy ()
      {
        return tlockedBy;
      }
      
    public long getTlockedAt ()
      {
        return tlockedAt;
      }
    
    
    /**
     * Records the current thread and time; it neither waits nor checks whether another thread
     * already holds the tlock.
     */
    public void tlock ()
      {
        tlocked = true;
        tlockedBy = Thread.currentThread ();
        tlockedAt = System.currentTimeMillis ();
        if (tlockLogger.isLoggable (Level.FINE))
          tlockLogger.fine (CLASSNAME, "[" + Thread.currentThread ().getName () + ", " + Integer.toHexString (super.hashCode ()) + "] tlock", "+++++ uri: " + getUri () + " +++++");
      }

    /**
     * Clears the tlock and then raises modCount by one through incrementModCount, which writes
     * into the latest revision descriptor even on a read-only instance.
     */
    public void unTlock ()
      {         
        tlocked = false;
        tlockedBy = null;
        tlockedAt = 0;
        incrementModCount ();
        if (unTlockLogger.isLoggable (Level.FINE))
          unTlockLogger.fine (CLASSNAME, "[" + Thread.currentThread ().getName () + "] unTlock", "----- uri: " + getUri () + " -----");
      }


    /**
     * Null-tolerant lookup: returns null for a null descriptor or a missing property, otherwise
     * the property's raw value object.
     */
    public static Object getPropertyValue (NodeRevisionDescriptor descriptor, String propertyName)
      {
        Object value = null;

        if (descriptor == null)
          return value;
          
        NodeProperty nodeProperty = descriptor.getProperty (propertyName);
        if (nodeProperty == null)
          return value;
        value = nodeProperty.getValue ();
        
        return value;
      }

    
    /**
     * Returns null, logging at FINE, when no descriptor has that revision number, and null when
     * the property is absent.
     */
    public Object getPropertyValue (NodeRevisionNumber revisionNumber,
                                    String propertyName)
      {
        Object value = null;

        NodeRevisionDescriptor nodeRevisionDescriptor = getRevisionDescriptor (revisionNumber);
        
        if (nodeRevisionDescriptor == null)
          {
            if (logger.isLoggable (Level.FINE))
              logger.fine (CLASSNAME, "getPropertyValue", "Revision descriptor " + revisionNumber + " for " + uri + " not found");
            return value;  
          }
        
        NodeProperty nodeProperty = nodeRevisionDescriptor.getProperty (propertyName);
        if (nodeProperty == null)
          return value;
        value = nodeProperty.getValue ();
        
        return value;
      }


    /**
     * Replaces the stored descriptor instead of editing it in place: the old element is removed,
     * the property set on the rebuilt object, and the object stored again. For "modCount" the copy
     * step is skipped so the new value is not overwritten by the old one.
     */
    public void setPropertyValue (NodeRevisionNumber revisionNumber,
                                  String propertyName,
                                  Object value)
      {
        NodeRevisionDescriptor nodeRevisionDescriptor = getRevisionDescriptor (revisionNumber);
        
        if (nodeRevisionDescriptor == null)
          {
            if (logger.isLoggable (Level.FINE))
              logger.fine (CLASSNAME, "setPropertyValue", "Revision descriptor " + revisionNumber + " for " + uri + " not found");
            return;
          }
        
        // prepare runs after the lookup, so a missing revision returns quietly even on a read-only
        // instance.
        prepare ();
        removeRevisionDescriptor (nodeRevisionDescriptor);
        nodeRevisionDescriptor.setProperty (propertyName, value);
        setRevisionDescriptor (nodeRevisionDescriptor, ! propertyName.equals ("modCount"));
        // Keeps the cached field in step with the property; an unparseable String prints a trace
        // and sets the cache to 0, for example "abc" gives 0 while "12" gives 12.
        if (propertyName.equals ("modCount") && value instanceof String)
          {
            long number = 0;
            try
              {
                number = new Long ((String) value).longValue ();
              }
            catch (NumberFormatException x)
              {
                x.printStackTrace ();  
              }
              modCount = number;
          }
      }
    
    
    /**
     * Looks up the property on the latest revision; for "modCount" only, a missing value falls
     * back to the cached field as a String, so the result for that name is never null.
     */
    public Object getPropertyValue (String propertyName)
      {
        Object value = null;
        
        NodeRevisionDescriptors revisionDescriptors = getRevisionDescriptors ();
        if (revisionDescriptors != null)
          value = getPropertyValue ( revisionDescriptors.getLatestRevision (), propertyName);
        else
          if (logger.isLoggable (Level.FINE))
            logger.fine (CLASSNAME, "getPropertyValue", "Revision descriptors for " + uri + " not found");
        
        // Fall back to the cached mod count
        if ((value == null) && (propertyName.equals ("modCount")))
            value = (new Long (modCount)).toString ();
          
        return value;
      }

    
    /**
     * Writes to the latest revision only; with no revision descriptors the call is logged at FINE
     * and ignored.
     */
    public void setPropertyValue (String propertyName,
                                  Object value)
      {
        NodeRevisionDescriptors revisionDescriptors = getRevisionDescriptors ();
        if (revisionDescriptors != null)
          setPropertyValue (revisionDescriptors.getLatestRevision (), propertyName, value);
        else
          if (logger.isLoggable (Level.FINE))
            logger.fine (CLASSNAME, "setPropertyValue", "Revision descriptors for " + uri + " not found");
      }

    
    /**
     * Parses a String property into a long; a missing, non-String or unparseable value gives 0,
     * for example "41" gives 41.
     */
    public static long getModCount (NodeRevisionDescriptor revisionDescriptor)
      {
        long modCount = 0;
        Object value = getPropertyValue (revisionDescriptor, "modCount");
        if (value instanceof String)
          {
            try
              {
                modCount = new Long ((String) value).longValue ();
              }
              catch (NumberFormatException x)
                {
                  x.printStackTrace ();  
                }
          }
          
        return modCount;  
      }
   
   
    /**
     * Reads the current value, with the cached fallback, adds one and writes it as a String: "4"
     * becomes "5" and the cached field becomes 5. readOnly is cleared around the write because
     * setPropertyValue and the methods it calls go through prepare, then restored to its earlier
     * value.
     */
    private void incrementModCount ()
      {
        boolean readOnly = this.readOnly;
        
        Object value = getPropertyValue ("modCount");
        long modCount = 0;
        if (value instanceof String)
          try
            {
              modCount = new Long ((String) value).longValue ();
            }
          catch (NumberFormatException x)
              {
                x.printStackTrace ();  
              }
        this.readOnly = false;
        setPropertyValue ("modCount", String.valueOf (modCount + 1));
        // restore the previous read-only state
        this.readOnly = readOnly;
      }


    /**
     * Builds a complete member resource: a SubjectNode, a default member descriptor with a content
     * id, and a fresh revision history, all keyed by _uri.
     */
    public static XDescriptors createMemberDescriptor (String _rootName, 
                                                       String _uri, 
                                                       boolean _readOnly, 
                                                       String _contentId) throws XException
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (LOGNAME, "createMemberDescriptor", new Object[] {_rootName, _uri, new Boolean (_readOnly), _contentId});

        XDescriptors descriptors = new XDescriptors (_rootName, _uri);

        SubjectNode        objectNode   = new SubjectNode (_uri);
        // The MIME type is chosen from the uri's extension inside createMemberNRD; the name it
        // sets there is replaced just below.
        NodeRevisionDescriptor   revisionDescriptor    = createMemberNRD (_uri);
        NodeRevisionDescriptors revisionDescriptors = createNRDs (_uri);

        //extract resource name
        int definedSeparatorAt = _uri.lastIndexOf ("/");        
        // Directly under root
        if (definedSeparatorAt == -1)
          revisionDescriptor.setName (_uri);
        else 
          revisionDescriptor.setName (_uri.substring (definedSeparatorAt + 1, _uri.length ()));
        
        // Stored as an ordinary revision property so the content id travels with the descriptor.
        revisionDescriptor.setProperty ("xdavContentId", _contentId);
      
        // The instance is made writable before the setters because setRevisionDescriptor and
        // setRevisionDescriptors call prepare; _readOnly is applied once they are done.
        descriptors.setReadOnly (false);
        descriptors.setObjectNode (objectNode);
        descriptors.setRevisionDescriptor (revisionDescriptor);
        descriptors.setRevisionDescriptors (revisionDescriptors);
        descriptors.setReadOnly (_readOnly);
        
        if (logger.isLoggable (Level.FINE))
          logger.exiting (LOGNAME, "createMemberDescriptor");
          
        return descriptors;
      }

    /**
     * Builds a complete collection resource the same way as createMemberDescriptor, but with a
     * collection descriptor and no content id.
     */
    public static XDescriptors createCollectionDescriptor (String _rootName, 
                                                           String _uri, 
                                                           boolean _readOnly) throws XException
      {
        if (logger.isLoggable (Level.FINE))
          logger.entering (LOGNAME, "createCollectionDescriptor", new Object[] {_rootName, _uri, new Boolean (_readOnly)});

        XDescriptors descriptors = new XDescriptors (_rootName, _uri);

        SubjectNode        objectNode   = new SubjectNode (_uri);
        NodeRevisionDescriptor   revisionDescriptor    = createCollectionNRD (_uri);
        NodeRevisionDescriptors revisionDescriptors = createNRDs (_uri);

        // extract resourcename
        int definedSeparatorAt = _uri.lastIndexOf ("/");        
        // Directly under root
        if (definedSeparatorAt == -1)
          revisionDescriptor.setName (_uri);
        else 
          revisionDescriptor.setName (_uri.substring (definedSeparatorAt + 1,_uri.length ()));
      
              
        // _readOnly is not consulted: the instance is made writable so the setters below pass
        // prepare, and it stays writable afterwards.
        descriptors.setReadOnly (false);
        descriptors.setObjectNode (objectNode);
        descriptors.setRevisionDescriptor (revisionDescriptor);
        descriptors.setRevisionDescriptors (revisionDescriptors);
        
        if (logger.isLoggable (Level.FINE))
          logger.exiting (LOGNAME, "createCollectionDescriptor");
          
        return descriptors;
      }

    /**
     * Picks the content type from the file extension of the uri's last token; the first type the
     * mapping returns wins and an unmapped extension keeps DEFAULT_MIME_TYPE.
     */
    public static NodeRevisionDescriptor createMemberNRD (String name)
      {
        String mimeType = DEFAULT_MIME_TYPE;

        String tokens[] = XUtil.tokenizeUri (name);

        String extension = XUtil.getFileExtension (tokens[tokens.length - 1]);

        Iterator it = XMimeMapping.mimeTypeMap.getMimeTypes (extension).iterator ();

        // Matching extension to content type
        if (it.hasNext ())
          mimeType = (String) it.next ();

        return createMemberNRD (name, mimeType);
      }


    /**
     * Creates revision 1 style defaults on the "main" branch with empty property tables, both
     * creation and modification dates set to now, and an empty resource type marking a
     * non-collection.
     */
    public static NodeRevisionDescriptor createMemberNRD (String resourceName,
                                                          String contentType)
      {
        String branchId = "main";
        NodeRevisionNumber nodeRevisionNumber = new NodeRevisionNumber ();

        Vector removedPropertyNames = new Vector ();
        Hashtable newProperties = new Hashtable ();
        NodeRevisionDescriptor descriptor = new NodeRevisionDescriptor (nodeRevisionNumber,
                                                                        branchId,
                                                                        removedPropertyNames,
                                                                        newProperties);

        descriptor.setName (resourceName);
        descriptor.setCreationDate (new Date ());
        descriptor.setLastModified (new Date ());
        descriptor.setContentType (contentType);
        descriptor.setResourceType ("");

        // The ETag joins the name's hash, the revision number's hash and the content length with
        // underscores, so it depends only on those three values.
        descriptor.setETag (resourceName.hashCode () + "_" + descriptor.getRevisionNumber ().hashCode () + "_" + String.valueOf (descriptor.getContentLength ()));

        descriptor.setSource ("");
        return descriptor;
      }

    
    /**
     * Same defaults as a member but with no content type, zero length and "<collection/>" as
     * resource type, which isCollection later detects.
     */
    public static NodeRevisionDescriptor createCollectionNRD (String resourceName)
      {
        String branchId = "main";
        NodeRevisionNumber nodeRevisionNumber = new NodeRevisionNumber ();

        Vector removedPropertyNames = new Vector ();
        Hashtable newProperties = new Hashtable ();
        NodeRevisionDescriptor descriptor = new NodeRevisionDescriptor (nodeRevisionNumber,
                                                                        branchId,
                                                                        removedPropertyNames,
                                                                        newProperties);

        descriptor.setName (resourceName);
        descriptor.setCreationDate (new Date ());
        descriptor.setLastModified (new Date ());
        descriptor.setContentType ("");
        descriptor.setContentLength (0L);
        descriptor.setResourceType ("<collection/>");
        descriptor.setSource ("");
        return descriptor;
      }

      
    /**
     * General form of createCollectionNRD where the caller supplies the resource type string.
     */
    public static NodeRevisionDescriptor createNRD (String resourceName,
                                                    String resourceType)
      {
        String branchId = "main";
        NodeRevisionNumber nodeRevisionNumber = new NodeRevisionNumber ();

        Vector removedPropertyNames = new Vector ();
        Hashtable newProperties = new Hashtable ();
        NodeRevisionDescriptor descriptor = new NodeRevisionDescriptor (nodeRevisionNumber,
                                                                        branchId,
                                                                        removedPropertyNames,
                                                                        newProperties);

        descriptor.setName (resourceName);
        descriptor.setCreationDate (new Date ());
        descriptor.setLastModified (new Date ());
        descriptor.setContentType ("");
        descriptor.setContentLength (0L);
        descriptor.setResourceType (resourceType);
        descriptor.setSource ("");
        return descriptor;
      }


    /**
     * Builds a one-revision history: the "main" branch points at a new revision number, that
     * revision has an empty subject list, and the final false is passed as the last constructor
     * flag.
     */
    public static NodeRevisionDescriptors createNRDs (String uri)
      {
        String branchId = "main";
        NodeRevisionNumber latestRevision = new NodeRevisionNumber ();

        Hashtable newPredecessors = new Hashtable ();
        Hashtable newRevisionDescriptorSubjects = new Hashtable ();

        Vector subjects = new Vector ();

        newRevisionDescriptorSubjects.put (latestRevision, subjects);
        newPredecessors.put (branchId, latestRevision);

        NodeRevisionDescriptors descriptors =   new NodeRevisionDescriptors (uri,
                                                                             latestRevision,
                                                                             new Hashtable (),
                                                                             newPredecessors,
                                                                             newRevisionDescriptorSubjects,
                                                                             false);
        return descriptors;
      }
      

    /**
     * Treats a descriptor as a collection when its "resourcetype" property contains "collection",
     * matching the value createCollectionNRD sets.
     */
    public static boolean isCollection (NodeRevisionDescriptor nodeRevisionDescriptor)
      {
        boolean result = false;
        if (nodeRevisionDescriptor.propertyValueContains ("resourcetype", "collection"))
          result = true;
        return result;
      }
      
  }
