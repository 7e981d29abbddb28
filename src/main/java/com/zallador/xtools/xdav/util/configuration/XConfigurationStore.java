/*
 * Presents a namespace's configuration files as in-memory nodes: a root node at the scope, whose
 * children are one ".xml" URI per store name, and one leaf node per configuration file. UriHandler
 * classifies the path relative to the scope: no segments is the root, a single segment ending in
 * ".xml" is a config file, and anything else is invalid. Reads and writes of file content go
 * through XDomainFileHandler, and commit and rollback forward to it after the superclass has
 * handled the transaction. The handler is created only in initialize, so every other method
 * depends on initialize having run first.
 */
package com.zallador.xtools.xdav.util.configuration;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XConflictException;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XForbiddenException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.XMemoryStore;
import com.zallador.xtools.xdav.util.XUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.RevisionAlreadyExistException;
import org.apache.slide.content.RevisionNotFoundException;
import org.apache.slide.macro.ConflictException;
import org.apache.slide.macro.ForbiddenException;
import org.apache.slide.structure.ObjectAlreadyExistsException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.structure.SubjectNode;

public class XConfigurationStore extends XMemoryStore implements XGlobals {
    private final static String LOGNAME = LoggerUtil.getThisClassName();
    /**
     * Unqualified class name, passed as the source class to every entering and exiting trace call
     * below.
     */
    private final static String CLASSNAME = new ClassName(LOGNAME).getPlainName();
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);
    
    /** File handler to read and write domains from disk. **/
    private XDomainFileHandler domainFileHandler = null;
    
    /**
     * Constructor for XConfigurationStore.
     */
    public XConfigurationStore() {
        // Only traces entry and exit at FINE level; domainFileHandler stays null until initialize
        // runs.
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "<init>");
        
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "<init>");
    }

    /*
     * @see Store#initialize(NamespaceAccessToken)
     */
    public synchronized void initialize(NamespaceAccessToken token)
    throws ServiceInitializationFailedException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "initialize", new Object[]{
                token != null ? token.getName() : null});
        
        // The superclass is initialized before the handler is created; a handler failure is then
        // rethrown as an initialization failure.
        super.initialize(token);
        
        try {
            domainFileHandler = new XDomainFileHandler();
            
            // Validation is on unless the parameter equals "false" ignoring case; a missing
            // parameter gives null, for which equalsIgnoreCase returns false, so validation stays
            // on. For example "FALSE" turns it off, while "no" leaves it on.
            boolean validating = !"false".equalsIgnoreCase((String)parameters.get("validating"));
            domainFileHandler.setValidating(validating);
        }
        catch (XException e) {
            throw new ServiceInitializationFailedException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "initialize");
    }
    
    /**
     * The root always lists the configured stores, so a root node stored by Slide after creating it
     * is rebuilt from the handler; other nodes are stored as they are.
     */
    public void storeObject(Uri uri, ObjectNode object) throws ServiceAccessException, ObjectNotFoundException {
        if (new UriHandler(uri.getRelative()).isRoot()) {
            createRootObject();
        }
        else {
            super.storeObject(uri, object);
        }
    }

    /**
     * Cleans up all data for a uri.
     *
     * @param uri the uri whose in-memory data is removed
     */
    private void memoryCleanUp(String uri) throws ServiceAccessException {
        // Drops every cached map entry keyed by this URI string, the same keys retrieveObject
        // fills. Rebuilding the root afterwards re-reads the store names from the handler, so the
        // root's child list matches whatever the handler now holds.
        objects.remove(uri);
        descriptor.remove(uri);
        descriptors.remove(uri);
        content.remove(uri);
        permissions.remove(uri);
        locks.remove(uri);
        
        // Recreate the root object to reflect the changes.
        // @todo This is inefficient. Just remove the appropriate file entry
        createRootObject();
    }
    
    /*
     * @see AbstractDocumentStore#commit(Xid, boolean)
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "commit", new Object[]{xid, new Boolean(onePhase)});
        
        // The in-memory transaction is committed before the file handler's. If the handler then
        // fails, only the exception message is carried into the XAException, and the superclass
        // commit has already taken place.
        super.commit(xid, onePhase);
        
        try {
            domainFileHandler.commit();
        }
        catch (XException e) {
            throw new XAException(e.getMessage());
        }
        
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "commit");
    }

    /*
     * @see AbstractStore#rollback(Xid)
     */
    public void rollback(Xid xid) throws XAException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "rollback", new Object[]{xid});
        
        // Same order as commit: superclass rollback first, then the handler, whose failure is
        // reduced to its message.
        super.rollback(xid);
        
        try {
            domainFileHandler.rollback();
        }
        catch (XException e) {
            throw new XAException(e.getMessage());
        }
        
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "rollback");
    }

    /*
     * @see Store#retrieveRevisionContent(Uri, NodeRevisionDescriptor)
     */
    public NodeRevisionContent retrieveRevisionContent(
        Uri uri, NodeRevisionDescriptor descriptor)
    throws ServiceAccessException, RevisionNotFoundException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "retrieveRevisionContent", new Object[]{
                uri,
                descriptor != null ? descriptor.getRevisionNumber() + "@" + descriptor.getBranchName() : null});
        
        // An empty content object is returned when the descriptor reports no content, so callers
        // always receive a non-null result.
        NodeRevisionContent content = new NodeRevisionContent();

        // Retrieve the type and/or stylesheet passed as parameters
        String styleType  = (String) this.parameters.get("styletype");
        // Both parameters may be absent; null values are passed unchanged to getConfigXML.
        String styleSheet = (String) this.parameters.get("stylesheet");

        try {
            String relative = uri.getRelative();
            UriHandler uHand = new UriHandler(relative);

            // Only paths with more than one segment, or a single segment without the ".xml"
            // suffix, are rejected here. The root passes this check, and getFileName then yields
            // null for it.
            if(!uHand.isValid())
                throw new RevisionNotFoundException(
                    uri.toString(),
                    descriptor.getRevisionNumber());

            // Content is fetched only when the descriptor's length is positive. The descriptor is
            // dereferenced without a null check, unlike in the trace call above.
            if (descriptor.getContentLength() > 0) {
                String storeName = domainFileHandler.getConfigXML(namespace.getName(), uHand.getFileName(),
                    styleType, styleSheet);
                content.setContent(storeName.toCharArray());
            }
        }
        catch (XException e) {
            // Any handler failure is reported as a missing revision for this URI and revision
            // number.
            throw new RevisionNotFoundException(
                String.valueOf(uri), descriptor.getRevisionNumber());
        }
            
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "retrieveRevisionContent", content);
        
        return content;
    }

    /*
     * @see Store#createRevisionContent(Uri, NodeRevisionDescriptor, NodeRevisionContent)
     */
    public void createRevisionContent(
        Uri uri, NodeRevisionDescriptor descriptor, NodeRevisionContent content)
        throws ServiceAccessException, RevisionAlreadyExistException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "createRevisionContent", new Object[]{
                uri,
                descriptor != null ? descriptor.getRevisionNumber() + "@" + descriptor.getBranchName() : null, content});
   
        try {
            String relative = uri.getRelative();
            UriHandler uHand = new UriHandler(relative);

            // An invalid path is reported as forbidden on create, whereas storeRevisionContent
            // reports the same case as a conflict.
            if(!uHand.isValid())
                throw new ServiceAccessException(this,
                    new ForbiddenException(String.valueOf(uri),
                         new XForbiddenException("Invalid uri: " + uri.toString())));

            // Nothing is written when the length is zero or negative, so an empty create leaves
            // the handler untouched.
            if (descriptor.getContentLength() > 0)
                domainFileHandler.setConfigXML(uHand.getFileName(), content.streamContent());
        }
        catch (XException e) {
            // Do a memory cleanup for the uri
            memoryCleanUp(uri.toString());
            // The cached entries are purged before throwing, so later lookups cannot return nodes
            // or content for a write that failed. The root listing is rebuilt as part of that
            // cleanup.
            throw new ServiceAccessException(this, new ConflictException(String.valueOf(uri), e));
        }
        catch(IOException e) {
            e.printStackTrace();
            // Do a memory cleanup for the uri
            memoryCleanUp(uri.toString());
            // The stream failure is printed to standard error and then handled the same way as a
            // handler failure: cleanup, then a conflict.
            throw new ServiceAccessException(this, new ConflictException(String.valueOf(uri), e));
        }
    
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "createRevisionContent");
    }

    /*
     * @see Store#storeRevisionContent(Uri, NodeRevisionDescriptor, NodeRevisionContent)
     */
    public void storeRevisionContent(
        Uri uri, NodeRevisionDescriptor descriptor, NodeRevisionContent content)
        throws ServiceAccessException, RevisionNotFoundException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "storeRevisionContent", new Object[]{
                uri,
                descriptor != null ? descriptor.getRevisionNumber() + "@" + descriptor.getBranchName() : null, content});

        try {
            String relative = uri.getRelative();
            UriHandler uHand = new UriHandler(relative);

            // Same flow as createRevisionContent, except that an invalid path becomes a conflict
            // instead of a forbidden error.
            if(!uHand.isValid())
                throw new ServiceAccessException(this,
                        new ConflictException(String.valueOf(uri),
                             new XConflictException("Invalid uri: " + uri.toString())));
            
            // Writes only when the descriptor reports positive length; setConfigXML receives the
            // stream from content.streamContent().
            if (descriptor.getContentLength() > 0)
                domainFileHandler.setConfigXML(uHand.getFileName(), content.streamContent());
        }
        catch (XException e) {
            // Do a memory cleanup for the uri
            memoryCleanUp(uri.toString());
            // Purge and rebuild as on create, then report a conflict.
            throw new ServiceAccessException(this, new ConflictException(String.valueOf(uri), e));
        }
        catch(IOException e) {
            e.printStackTrace();
            // Do a memory cleanup for the uri
            memoryCleanUp(uri.toString());
            throw new ServiceAccessException(this, new ConflictException(String.valueOf(uri), e));
        }
    
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "storeRevisionContent");
    }

    /*
     * @see AbstractDocumentStore#retrieveObject(Uri)
     */
    public ObjectNode retrieveObject(Uri uri) throws ServiceAccessException, ObjectNotFoundException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "retrieveObject", new Object[]{uri});

        String uriStr = uri.toString();
        
        Vector children = new Vector(); 				// config file nodes have no children
        
        // A cached node is returned directly; the discovery block below runs only on a cache miss.
        ObjectNode object = (ObjectNode) objects.get(uriStr);

        // Retrieve the type and/or stylesheet passed as parameters
        String styleType  = (String) this.parameters.get("styletype");
        String styleSheet = (String) this.parameters.get("stylesheet");

        // Check to see whether the discovery needs to be made
        if(object == null) {
           // Retrieve the path relative to the scope 
           String relative = uri.getRelative();
           UriHandler uHand = new UriHandler(relative);

           // A path that fails validation on a cache miss is reported as not found rather than
           // forbidden.
           if(!uHand.isValid())
              throw new ObjectNotFoundException(uri);
           
           // The root is never discovered lazily. It exists only once createObject or
           // memoryCleanUp has called createRootObject, and until then looking it up reports not
           // found.
           if(uHand.isRoot())
                throw new ObjectNotFoundException(uri);
           
           // Past the two checks above, the path has exactly one ".xml" segment, so this condition
           // always holds here.
           if(uHand.isConfigFile()) {
                // Config file must exist
                try {
                    // The stripped file name must be one of the handler's store names for this
                    // namespace; otherwise the node does not exist.
                    if(!domainFileHandler.getStoreNames(namespace.getName()).contains(uHand.getFileName()))
                        throw new ObjectNotFoundException(uri);
                } catch(XException e) {
                    throw new ServiceAccessException(this, new ConflictException(String.valueOf(uri), e));
                }
           }
           
           // Create all fields
           NodeRevisionDescriptor nrd = XDescriptors.createMemberNRD(uriStr, "text/xml");
           // New descriptors for the URI; the member descriptor is created with content type
           // "text/xml".
           NodeRevisionDescriptors nrds = XDescriptors.createNRDs(uriStr);
           String reply = null;
           
           try {
               // The file content is loaded eagerly, so discovering a node also caches its
               // content.
               reply = domainFileHandler.getConfigXML(namespace.getName(), uHand.getFileName(), styleType, styleSheet);
           } catch (XException e) {
				throw new ServiceAccessException(this, new ConflictException(String.valueOf(uri), e));
           }
		   NodeRevisionContent data = new NodeRevisionContent();
           data.setContent(reply.toCharArray());
           // The content length is the character count of the loaded XML, which makes
           // retrieveRevisionContent fetch content for this node later.
           nrd.setContentLength(reply.length());
           // All three maps are filled under the same URI string, so descriptor and content
           // lookups for this node are answered from memory from now on.
           descriptors.put(uriStr, nrds);
           descriptor.put(uriStr, nrd);
           content.put(uriStr, data);
           
           // Create the object
           object = new SubjectNode(uriStr, children, new Vector());
           // Caching the node means later calls return it without touching the handler, until
           // memoryCleanUp removes it.
           objects.put(uriStr, object);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "retrieveObject", object != null ? object.getUri() : null);
        
        return object;
    }

    /*
     * @see Store#createObject(Uri, ObjectNode)
     */
    public void createObject(Uri uri, ObjectNode object)
    throws ServiceAccessException, ObjectAlreadyExistsException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "createObject", new Object[]{
                uri, object != null ? object.getUri() : null});

        String uriStr = uri.toString();        
        
        // A URI already present in the cache, whether created here or discovered by
        // retrieveObject, is a duplicate.
        if (objects.get(uriStr) != null) {
            throw new ObjectAlreadyExistsException(uriStr);
        }

        // Retrieve the path relative to the scope 
        String relative = uri.getRelative();
        UriHandler uHand = new UriHandler(relative);

        if(!uHand.isValid())
            throw new ServiceAccessException(this,
                new ForbiddenException(uriStr,
                     new XForbiddenException("Invalid uri: " + uriStr)));
        // For the root, the supplied node is ignored and the node is built from the handler's
        // store names instead.
        if(uHand.isRoot())
            createRootObject();
        else {
            // Create the object for a config file
            Vector children = new Vector();
            // The supplied node is replaced by a childless node. Nothing reaches the handler here;
            // the file is written later through createRevisionContent or storeRevisionContent.
            object = new SubjectNode(uriStr, children, new Vector());
            objects.put(uriStr, object);
        }
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "createObject");
    }

    /**
     * Creates the root object listing all configuration files.
     * @throws ServiceAccessException
     */
    private void createRootObject() throws ServiceAccessException {
		// The root URI is the store scope, and each child is the root URI plus "/", the store name
		// and ".xml". For example, scope "/cfg" with store name "users" gives "/cfg/users.xml".
		String rootUri = scope.toString();
        try {
            Iterator it = domainFileHandler.getStoreNames(namespace.getName()).iterator();
            Vector configFiles = new Vector();
            while(it.hasNext())
                configFiles.add(rootUri + '/' + it.next() + ".xml");
                
            SubjectNode root = new SubjectNode(rootUri, configFiles, new Vector());
            // Replaces any earlier root node, so each call reflects the handler's current store
            // list.
            objects.put(rootUri, root);
        } catch (XException e) {
			throw new ServiceAccessException(this, new ConflictException(rootUri, e));
        }
    }

    /*
     * @see Store#removeObject(Uri, ObjectNode)
     */
    public void removeObject(Uri uri, ObjectNode object) throws ServiceAccessException, ObjectNotFoundException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "removeObject", new Object[]{
                uri, object != null ? object.getUri() : null});
        
        String uriStr = uri.toString();
        // Only cached nodes can be removed; an undiscovered file reports not found even if the
        // handler holds it.
        if (objects.get(uriStr) == null) {
            throw new ObjectNotFoundException(uri);
        }
        
        // Retrieve the path relative to the scope 
        String relative = uri.getRelative();
        UriHandler uHand = new UriHandler(relative);

        if(!uHand.isValid())
            throw new ServiceAccessException(this,
                   new ForbiddenException(String.valueOf(uri),
                         new XForbiddenException("Invalid uri: " + uri.toString())));
        
        // The root cannot be removed; this is reported exactly like an invalid path.
        if(uHand.isRoot())
            throw new ServiceAccessException(this,
                    new ForbiddenException(String.valueOf(uri),
                        new XForbiddenException("Invalid uri: " + uri.toString())));
        
        // As in retrieveObject, this condition always holds after the two checks above.
        if(uHand.isConfigFile()) {
            try {
                // The store is removed from the handler first, and the node is uncached only if
                // that succeeds. Its descriptor and content entries stay cached, and the root's
                // child list is not rebuilt.
                domainFileHandler.removeStore(namespace.getName(), uHand.getFileName());
                objects.remove(uriStr);
            } catch (XException e) {
                throw new ServiceAccessException(this, new ConflictException(String.valueOf(uri), e));
            }
        }
        
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "removeObject");
    }
    
        
    // Provides a way to obtain the different components of the uri
    static class UriHandler {
        /**
         * Non-empty path segments in order; the array length decides the classification.
         */
        String tokens[] = null;
        
        UriHandler(String relativePath) {
            // StringTokenizer skips empty segments, so "/a.xml/" yields one token and "" or "/"
            // yields none, which counts as the root.
            StringTokenizer toks = new StringTokenizer(relativePath, "/");
            int length = toks.countTokens();
            
            tokens = new String[length];
            for(int i = 0; i < length; i++)
                tokens[i] = toks.nextToken();
        }
        
        boolean isValid() {
            // More than one segment is invalid; a single segment must end in ".xml", ignoring
            // case. For example "A.XML" is valid, while "a.txt" and "d/a.xml" are not.
            if(tokens.length > 1)
                return false;
            else
                if(tokens.length == 1)
                    if(!XUtil.endsWithIgnoreCase(tokens[0], ".xml"))
                        return false;
                
            return true;
        }
        
        boolean isConfigFile() {
            return isValid() && (tokens.length == 1);
        }
        
        boolean isRoot() {
            return isValid() && (tokens.length == 0);
        }
        
        /**
         * Returns the single segment passed through XUtil.stripExtension for a config file, and
         * null for the root or an invalid path.
         */
        String getFileName() {
            String fileName = null;
            if(isConfigFile())
                fileName = XUtil.stripExtension(tokens[0]);
            return fileName;
        }
    }
}
