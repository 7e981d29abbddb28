/*
 * Wraps the inherited in-memory store so that writes reach it only for a fixed set of paths: the
 * root, /administration and /tempaction. Object and revision-descriptor create and store calls run
 * the relative URI through UriHandler and pass to the superclass only when it matches exactly.
 * Every revision-content write and every descriptor removal is refused unconditionally. Object
 * removal is accepted only for /tempaction, and even then nothing is removed from the inherited
 * store. Each refusal is a ServiceAccessException wrapping a ForbiddenException, which in turn
 * wraps an XForbiddenException naming the full URI.
 */
package com.zallador.xtools.xdav.util;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XForbiddenException;
import com.zallador.xtools.xdav.common.XGlobals;

import java.util.StringTokenizer;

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
import org.apache.slide.structure.ObjectAlreadyExistsException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

public class XDefaultStore extends XMemoryStore implements XGlobals {

   /**
    * Used both as the logger name and as the source of CLASSNAME, so the two always describe this
    * class.
    */
   private static final String LOGNAME = LoggerUtil.getThisClassName();
   /**
    * Short class name passed to every entering/exiting call below; the logger itself is keyed by
    * the full LOGNAME.
    */
   private static final String CLASSNAME = new ClassName (LOGNAME).getPlainName();
   private static Logger logger = LoggerFactory.getLogger (LOGNAME);

   /**
    * Nothing to set up beyond the inherited store; the constructor only traces entry and exit at
    * FINE.
    */
   public XDefaultStore() {
      if (logger.isLoggable (Level.FINE)) {
         logger.entering (CLASSNAME, "<init>");
      }
      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "<init>");
      }
   }


   /**
   * Creating revision content is not allowed; always throws.
   */
   public void createRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor, NodeRevisionContent revisionContent)
      throws ServiceAccessException, RevisionAlreadyExistException {

      // The descriptor is logged as "revisionNumber@branchName", or null when no descriptor was
      // passed; the level check keeps this string building off the path when FINE tracing is
      // disabled.
      if (logger.isLoggable (Level.FINE)) {
         StringBuffer buffer = null;
         if (revisionDescriptor != null) {
            buffer = new StringBuffer().append (revisionDescriptor.getRevisionNumber()).append ("@").append (revisionDescriptor.getBranchName());
         }
         logger.entering (CLASSNAME, "createRevisionContent", new Object[] { uri, ((buffer != null) ? buffer.toString() : null), revisionContent });
      }

      // The full string form goes into the exception message; a null uri fails here with a
      // NullPointerException instead of the forbidden exception.
      String uriFull = uri.toString();

      // The exit trace is written before the throw, so a FINE trace shows a normal exit even
      // though this method never returns.
      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "createRevisionContent");
      }

      // The call is refused whatever the uri or content, so revision content can never be created
      // through this store.
      throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
   }



   /**
   * Storing revision content is not allowed; always throws.
   */
   public void storeRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor, NodeRevisionContent revisionContent)
      throws ServiceAccessException, RevisionNotFoundException {

      if (logger.isLoggable (Level.FINE)) {
         StringBuffer buffer = null;
         if (revisionDescriptor != null) {
            buffer = new StringBuffer().append (revisionDescriptor.getRevisionNumber()).append ("@").append (revisionDescriptor.getBranchName());
         }
         logger.entering (CLASSNAME, "storeRevisionContent", new Object[] { uri, ((buffer != null) ? buffer.toString() : null), revisionContent });
      }

      String uriFull = uri.toString();

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "storeRevisionContent");
      }

      // Refused unconditionally, like creation, so existing content cannot be overwritten either.
      throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
   }



   /**
   * Removing revision content is not allowed; always throws.
   */
   public void removeRevisionContent(Uri uri, NodeRevisionDescriptor revisionDescriptor)
      throws ServiceAccessException {

      if (logger.isLoggable (Level.FINE)) {
         StringBuffer buffer = null;
         if (revisionDescriptor != null) {
            buffer = new StringBuffer().append (revisionDescriptor.getRevisionNumber()).append ("@").append (revisionDescriptor.getBranchName());
         }
         logger.entering (CLASSNAME, "removeRevisionContent", new Object[] { uri, ((buffer != null) ? buffer.toString() : null) });
      }

      String uriFull = uri.toString();

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "removeRevisionContent");
      }

      // Refused unconditionally; the descriptor only feeds the trace message.
      throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
   }



   public void storeObject(Uri uri, ObjectNode objectNode)
      throws ServiceAccessException, ObjectNotFoundException {

      if (logger.isLoggable (Level.FINE)) {
         logger.entering (CLASSNAME, "storeObject", new Object[] { uri, (objectNode != null ? objectNode.getUri() : null) });
      }

      String uriFull = uri.toString();
      // Validation uses the path relative to the store, while the error message reports the full
      // URI.
      String uriRel = uri.getRelative();

      // For example, relative "administration" becomes "/administration" and passes, but
      // "/administration/x" or "/administration/" fails because only whole-string matches count.
      UriHandler uhandler = new UriHandler (uriRel);
      if (!uhandler.isValid()) {
         throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
      }

      // Reached only after validation, so a rejected path leaves the inherited store untouched.
      super.storeObject (uri, objectNode);

      if (logger.isLoggable (Level.FINE)) {
         // Skipped when validation or the superclass throws, so a missing exit trace marks a
         // failed call.
         logger.exiting (CLASSNAME, "storeObject");
      }
   }

   public void createObject (Uri uri, ObjectNode objectNode)
      throws ServiceAccessException, ObjectAlreadyExistsException {

      if (logger.isLoggable (Level.FINE)) {
         logger.entering (CLASSNAME, "createObject", new Object[] { uri, (objectNode != null ? objectNode.getUri() : null) });
      }

      String uriFull = uri.toString();
      String uriRel = uri.getRelative();

      UriHandler uhandler = new UriHandler (uriRel);
      if (!uhandler.isValid()) {
         throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
      }

      // Same gate as storeObject: only the three listed paths can be created, and any duplicate
      // handling comes from the superclass.
      super.createObject (uri, objectNode);

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "createObject");
      }
   }

   public void removeObject (Uri uri, ObjectNode objectNode)
      throws ServiceAccessException, ObjectNotFoundException {

      if (logger.isLoggable (Level.FINE)) {
         logger.entering (CLASSNAME, "removeObject", new Object[] { uri, (objectNode != null ? objectNode.getUri() : null) });
      }

      // Unlike the create and store methods, this check compares the full URI string, not the
      // relative one.
      String uriFull = uri.toString();

      // The exit is traced before the check, so refused removals also show as normal exits.
      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "removeObject");
      }

      // only the temporary action node may be removed
      if (!"/tempaction".equals (uriFull)) {
         throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
      }
   }



   public void createRevisionDescriptors(Uri uri, NodeRevisionDescriptors nodeRevisionDescriptors)
      throws ServiceAccessException {

      if (logger.isLoggable (Level.FINE)) {
         logger.entering (CLASSNAME, "createRevisionDescriptors",
            new Object[] { uri,
               (nodeRevisionDescriptors != null ? nodeRevisionDescriptors.getUri() : null)
            }
         );
      }

      String uriFull = uri.toString();
      String uriRel = uri.getRelative();

      // Descriptor sets follow the same three-path rule as objects, so every node that can be
      // created can also get its revision history.
      UriHandler uhandler = new UriHandler (uriRel);
      if (!uhandler.isValid()) {
         throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
      }

      super.createRevisionDescriptors (uri, nodeRevisionDescriptors);

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "createRevisionDescriptors");
      }
   }



   public void storeRevisionDescriptors(Uri uri, NodeRevisionDescriptors revisionDescriptors)
      throws ServiceAccessException, RevisionDescriptorNotFoundException {

      if (logger.isLoggable (Level.FINE)) {
         logger.entering (CLASSNAME, "storeRevisionDescriptors",
            new Object[] { uri,
               (revisionDescriptors != null ? revisionDescriptors.getUri() : null)
            }
         );
      }

      String uriFull = uri.toString();
      String uriRel = uri.getRelative();

      UriHandler uhandler = new UriHandler (uriRel);
      if (!uhandler.isValid()) {
         throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
      }

      // Passed on only for a valid path; a missing descriptor set surfaces as the superclass's
      // RevisionDescriptorNotFoundException.
      super.storeRevisionDescriptors (uri, revisionDescriptors);

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "storeRevisionDescriptors");
      }
   }



   public void removeRevisionDescriptors(Uri uri)
      throws ServiceAccessException {

      if (logger.isLoggable (Level.FINE)) {
         logger.entering (CLASSNAME, "removeRevisionDescriptors", new Object[] { uri });
      }

      String uriFull = uri.toString();

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "removeRevisionDescriptors");
      }

      // Refused for every uri, including /tempaction, so revision histories are never dropped.
      throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
   }



   public void createRevisionDescriptor(Uri uri, NodeRevisionDescriptor revisionDescriptor)
      throws ServiceAccessException {

      if (logger.isLoggable (Level.FINE)) {
         StringBuffer buffer = null;
         if (revisionDescriptor != null) {
            buffer = new StringBuffer().append (revisionDescriptor.getRevisionNumber()).append ("@").append (revisionDescriptor.getBranchName());
         }
         logger.entering (CLASSNAME, "createRevisionDescriptor", new Object[] { uri, ((buffer != null) ? buffer.toString() : null) });
      }

      String uriFull = uri.toString();
      String uriRel = uri.getRelative();

      UriHandler uhandler = new UriHandler (uriRel);
      if (!uhandler.isValid()) {
         throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
      }

      // Individual descriptors for the allowed paths are passed to the superclass after the same
      // check.
      super.createRevisionDescriptor (uri, revisionDescriptor);

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "createRevisionDescriptor");
      }
   }



   public void storeRevisionDescriptor(Uri uri, NodeRevisionDescriptor revisionDescriptor)
      throws ServiceAccessException, RevisionDescriptorNotFoundException {

      if (logger.isLoggable (Level.FINE)) {
         StringBuffer buffer = null;
         if (revisionDescriptor != null) {
            buffer = new StringBuffer().append (revisionDescriptor.getRevisionNumber()).append ("@").append (revisionDescriptor.getBranchName());
         }
         logger.entering (CLASSNAME, "storeRevisionDescriptor", new Object[] { uri, ((buffer != null) ? buffer.toString() : null) });
      }

      String uriFull = uri.toString();
      String uriRel = uri.getRelative();

      UriHandler uhandler = new UriHandler (uriRel);
      if (!uhandler.isValid()) {
         throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
      }

      // Same gate; the descriptor's revision number and branch appear only in the trace.
      super.storeRevisionDescriptor (uri, revisionDescriptor);

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "storeRevisionDescriptor");
      }
   }



   public void removeRevisionDescriptor(Uri uri, NodeRevisionNumber revisionNumber)
      throws ServiceAccessException {

      if (logger.isLoggable (Level.FINE)) {
         logger.entering (CLASSNAME, "removeRevisionDescriptor", new Object[] { uri, revisionNumber });
      }

      String uriFull = uri.toString();

      if (logger.isLoggable (Level.FINE)) {
         logger.exiting (CLASSNAME, "removeRevisionDescriptor");
      }

      // Refused for every uri and revision number alike.
      throw new ServiceAccessException (this, new ForbiddenException (uriFull, new XForbiddenException ("Invalid uri: " + uriFull)));
   }



   /**
   * Checks a relative URI against the fixed set of writable paths.
   */
   static class UriHandler {

      /**
       * Path segments of the normalized URI, with empty segments skipped: "/" yields none and
       * "/administration" yields one.
       */
      String[] tokens = null;
      /**
       * Normalized form, always starting with "/"; this is the value compared against the allowed
       * list.
       */
      String uriRel = null;
      /**
       * Semicolon-separated allowed paths, matched as whole strings, so subpaths are never
       * allowed.
       */
      String validURIs = "/;/administration;/tempaction";

      UriHandler (String uriRel) {
         // A null relative path is treated as the root, which is allowed.
         if (uriRel == null) {
            uriRel = "/";
         }
         // The leading slash is added so "tempaction" and "/tempaction" compare equal, because the
         // allowed entries all start with "/".
         if (!uriRel.startsWith("/")) {
            uriRel = "/" + uriRel;
         }

         this.uriRel = uriRel;

         // StringTokenizer drops empty pieces, so "//a" gives the single token "a"; tokens never
         // affect isValid.
         StringTokenizer tokenizer = new StringTokenizer (uriRel, "/");
         int tnums = tokenizer.countTokens();
         tokens = new String[tnums];
         for (int i = 0; i < tnums; ++i) {
            tokens[i] = tokenizer.nextToken();
         }
      }

      /**
       * Splits validURIs again on every call and returns true on the first exact, case-sensitive
       * match; for example, "/Administration" fails.
       */
      boolean isValid() {
         StringTokenizer validTokenizer = new StringTokenizer (validURIs, ";");
         while (validTokenizer.hasMoreTokens()) {
            if (validTokenizer.nextToken().equals (uriRel)) {
               return true;
            }
         }
         return false;
      }

      /**
       * Only "/" among the allowed entries produces zero tokens, so this is true only for the root
       * path.
       */
      boolean isRoot() {
         return isValid() && tokens.length == 0;
      }
   }


}
