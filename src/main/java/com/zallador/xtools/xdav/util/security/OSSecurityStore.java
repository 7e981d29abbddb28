/*
 * Serves a Slide namespace's principals from computed values instead of storage. Every request is
 * answered from the subject URI alone, so repeated calls give equal results and nothing is kept
 * between calls. Object lookups return a bare subject node, and revision lookups return
 * descriptors built by XDescriptors. The resource type is a principal collection for the
 * configured users path and a principal for every other URI. Permission and lock queries always
 * return empty enumerations.
 */
package com.zallador.xtools.xdav.util.security;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;
import com.zallador.xtools.xdav.util.ClassName;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.store.ContentStore;
import org.apache.slide.store.LockStore;
import org.apache.slide.store.NodeStore;
import org.apache.slide.store.RevisionDescriptorStore;
import org.apache.slide.store.RevisionDescriptorsStore;
import org.apache.slide.store.SecurityStore;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.structure.SubjectNode;

public class OSSecurityStore extends XSecurityStore
     implements
         ContentStore,
         LockStore,
         NodeStore,
         RevisionDescriptorsStore,
         RevisionDescriptorStore,
         SecurityStore
{
    // constants ================================================================

    private final static String LOGNAME = LoggerUtil.getThisClassName();
    /**
     * Plain class name, passed as the source-class argument of every entering and exiting trace
     * below.
     */
    private final static String CLASSNAME = new ClassName(LOGNAME).getPlainName();

    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    /**
     * Resource-type fragments handed to XDescriptors.createNRD; the collection variant lets the
     * users path be listed as a container of principals.
     */
    private static String PRINCIPAL            = "<principal/>";
    private static String PRINCIPAL_COLLECTION = "<collection/><principal/>";

    // constructors =============================================================

    public OSSecurityStore()
    {
        // Each trace call sits behind an isLoggable check, so nothing is logged and no argument
        // array is built unless FINE is enabled.
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "<init>");
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "<init>");
        }
    }

    // Store interface methods ==================================================

    public ObjectNode retrieveObject(Uri subject)
        throws ServiceAccessException, ObjectNotFoundException
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "retrieveObject", new Object[] { subject } );
        }

        // No lookup is done, so ObjectNotFoundException is never thrown and any URI, existing or
        // not, gets a fresh SubjectNode built with two new empty vectors.
        String            su  = subject.toString();
        Vector            ias = new Vector();
        Vector            ed  = new Vector();
        ObjectNode        o   = new SubjectNode(su, ias, ed);

        if (logger.isLoggable(Level.FINE)) {
            // o was just constructed and can't be null here, so the exit trace always carries its
            // URI.
            logger.exiting(CLASSNAME, "retrieveObject", o != null ? o.getUri() : null);
        }
        return o;
    }

    // RevisionDescriptors interface methods ====================================

    public NodeRevisionDescriptors retrieveRevisionDescriptors(Uri subject)
        throws ServiceAccessException, RevisionDescriptorNotFoundException
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "retrieveRevisionDescriptors", new Object[] { subject } );
        }
        // The descriptors are rebuilt from the URI string on every call, and no exception is
        // raised for unknown subjects.
        NodeRevisionDescriptors nrds = XDescriptors.createNRDs(subject.toString());

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "retrieveRevisionDescriptors");
        }
        return nrds;
    }

    // RevisionDescriptor interface methods =====================================

    public NodeRevisionDescriptor retrieveRevisionDescriptor(
                                      Uri                  subject,
                                      NodeRevisionNumber   number
                                  )
        throws ServiceAccessException, RevisionDescriptorNotFoundException
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "retrieveRevisionDescriptor", new Object[] { subject, number } );
        }

        // The requested revision number plays no part; the descriptor depends only on the subject
        // string.
        String                su  = subject.toString();
        NodeRevisionDescriptor nrd = null;

        // This is an exact string match. If the users path is "/users", then "/users" gets the
        // collection type, while "/users/u1" and "/users/" both get the plain principal type.
        if (su.equals(namespace.getConfig().getUsersPath()) == true) {
            nrd = XDescriptors.createNRD(su, PRINCIPAL_COLLECTION);
        }
        else {
            nrd = XDescriptors.createNRD(su, PRINCIPAL);
        }

        if (logger.isLoggable(Level.FINE)) {
            // Traces the result as revision number, "@", then branch name, for example "1.0@main".
            logger.exiting(CLASSNAME, "retrieveRevisionDescriptor", nrd != null ? nrd.getRevisionNumber() +"@"+ nrd.getBranchName() : null);
        }
        return nrd;
    }

    // SecurityStore interface methods ==========================================

    public Enumeration enumeratePermissions(Uri subject)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "enumeratePermissions", new Object[] { subject });
        }

        Vector      v  = null;
        // A new empty Vector is enumerated on each call, so every subject reports no permissions
        // and callers can't alter shared state through it.
        Enumeration e  = new Vector().elements();

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "enumeratePermissions", e);
        }
        return e;
    }

    public Enumeration enumerateLocks(Uri subject)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "enumerateLocks", new Object[] { subject });
        }

        Vector      v = null;
        // Same pattern as for permissions: locks are never reported for any subject, and the
        // returned enumeration is always empty.
        Enumeration e = new Vector().elements();

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "enumerateLocks", e);
        }
        return e;
    }

} // OSSecurityStore
