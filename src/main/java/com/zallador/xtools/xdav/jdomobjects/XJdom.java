/*
 * Base class for the converters that turn Slide storage objects into JDOM elements and back. It
 * fixes the element names, attribute names, boolean tokens, datatype tags and date pattern that
 * the writing and reading sides must share. It also holds jdomAspect, the element an instance was
 * read from. Each subclass either wraps a Slide object and builds an element from it, or takes an
 * element into jdomAspect and rebuilds the Slide object from its attributes and children.
 */
package com.zallador.xtools.xdav.jdomobjects;

import java.text.SimpleDateFormat;

import org.jdom.Element;

/**
 * Holds only constants and jdomAspect. A subclass sets jdomAspect in its element constructor and
 * leaves it null in its Slide-object constructor. DATE_FORMATTER is a single static
 * SimpleDateFormat shared by every instance. SimpleDateFormat keeps mutable state, so each use is
 * wrapped in synchronized (DATE_FORMATTER). Its yyyyMMddHHmmss pattern has no zone field, so dates
 * are written and read in the JVM default time zone.
 */
public class XJdom {

    // -----------------------------------------------------------
    // String Constants
    // -----------------------------------------------------------

    // Element-Names
    protected static final String E_BRANCH = "branch";
    protected static final String E_BRANCHLIST = "branchList";
    protected static final String E_CHILD_NODE = "childNode";
    protected static final String E_CHILDREN = "children";
    protected static final String E_DESCRIPTOR_LIST = "descriptorList";
    protected static final String E_INITIAL_REVISION = "initialRevision";
    protected static final String E_LABEL = "label";
    protected static final String E_LABELS = "labels";
    protected static final String E_LATEST_REVISION = "latestRevision";
    protected static final String E_LATEST_LIST = "latestList";
    protected static final String E_LINKS = "links";
    protected static final String E_LOCKS = "locks";
    protected static final String E_OBJECT_NODE = "objectNode";
    protected static final String E_NODE_LOCK = "nodeLock";
    protected static final String E_NODE_PERMISSION = "nodePermission";
    protected static final String E_NODE_PROPERTY = "nodeProperty";
    protected static final String E_PERMISSIONS = "permissions";
    protected static final String E_PROPERTY_LIST = "propertyList";
    /**
     * The single descriptor element is named "descriptor" and its container is named
     * "descriptors". getChild and getChildren lookups must use these exact strings.
     */
    protected static final String E_REVISION_DESCRIPTOR = "descriptor";
    protected static final String E_REVISION_DESCRIPTORS = "descriptors";
    protected static final String E_REVISION_NUMBER = "revisionNumber";
    protected static final String E_SUCCESSOR = "successor";

    // Attribute-Names
    protected static final String A_ACTION = "action";
    protected static final String A_ACTION_URI = "actionUri";
    protected static final String A_ASPECTS = "aspects";
    protected static final String A_BRANCH_NAME = "branchName";
    protected static final String A_DATATYPE = "datatype";
    /**
     * Names an attribute for the format version held in VERSION.
     */
    protected static final String A_DTD_VERSION = "dtdVersion";
    protected static final String A_EXP_DATE = "expirationDate";
    protected static final String A_EXCLUSIVE = "exclusive";
    protected static final String A_INHERITANCE = "inheritance";
    protected static final String A_KIND = "kind";
    protected static final String A_LINK = "link";
    protected static final String A_LOCKID = "lockId";
    protected static final String A_NAME = "name";
    protected static final String A_NAMESPACE = "namespace";
    protected static final String A_NEGATIVE = "negative";
    protected static final String A_OBJECT_URI = "objectUri";
    protected static final String A_PROTECTED = "protected";
    /**
     * Holds the same text as E_REVISION_NUMBER but is used as an attribute. Revision numbers are
     * written in the toString form of NodeRevisionNumber and read back through its String
     * constructor.
     */
    protected static final String A_REVISION_NUMBER = "revisionNumber";
    protected static final String A_SUBJECT = "subject";
    protected static final String A_SUBJECT_URI = "subjectUri";
    protected static final String A_TYPE = "type";
    protected static final String A_TYPE_URI = "typeUri";
    protected static final String A_URI = "uri";
    protected static final String A_URIREF = "uriRef";

    // Tokens
    protected static final String TRUE = "true";
    /**
     * Boolean flags are written as one of these two tokens. Readers compare only against TRUE, so
     * any other text reads as false.
     */
    protected static final String FALSE = "false";

    // Datatypes
    protected static final String STRING = "string";
    /**
     * These tags go into the datatype attribute of a property element and tell the reader which
     * Java class to rebuild the text value as.
     */
    protected static final String INT = "int";
    protected static final String LONG = "long";
    protected static final String BOOLEAN = "boolean";
    protected static final String DATE = "date";

    // Version
    protected static final String VERSION = "0.1";

    // -----------------------------------------------------------
    // Date formatter
    // -----------------------------------------------------------
    protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss");

    // JDOM
    protected Element jdomAspect;

}
