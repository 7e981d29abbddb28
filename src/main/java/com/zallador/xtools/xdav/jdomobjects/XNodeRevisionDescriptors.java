/*
 * Converts Slide NodeRevisionDescriptors, the revision history of one resource, into a descriptors
 * element and back. Writing emits three things: a latestList mapping each branch name to its
 * latest revision, a branchList giving each revision number its successor revisions, and the
 * initial revision number. Reading rebuilds the same three pieces for a uri supplied by the
 * caller, because the element does not store it. The table of revision descriptors is passed to
 * the constructor empty.
 */
package com.zallador.xtools.xdav.jdomobjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.jdom.Element;

public class XNodeRevisionDescriptors extends XJdom {

  private NodeRevisionDescriptors rds;

  /* package */ XNodeRevisionDescriptors(NodeRevisionDescriptors rds) {
    this.rds = rds;
  }

  /* package */ XNodeRevisionDescriptors(Element ob, String uri) {
    jdomAspect = ob;
    if (jdomAspect != null) toSlide(uri);
  }

  /* package */ Element getElement() {
    if (rds == null) return null;
    Element elem;
    String elementName = E_REVISION_DESCRIPTORS;
    elem = new Element(elementName);
    // The children appear in the order latestList, branchList, initialRevision. toSlide looks each
    // one up by name, so it does not depend on this order.
    Element jlist = latestRevisionNumbersElement();
    elem.addContent(jlist);
    jlist = branchListElement();
    elem.addContent(jlist);
    Element tmp;
    String rev = rds.getInitialRevision().toString();
    tmp = new Element(E_INITIAL_REVISION);
    tmp.setAttribute(A_REVISION_NUMBER, rev);
    elem.addContent(tmp);
    return elem;
  }

  /**
   * Writes one latestRevision element per branch. For example, branch "main" with latest revision
   * 1.3 gives branchName="main" and revisionNumber="1.3".
   */
  private Element latestRevisionNumbersElement() {
    Element l = new Element(E_LATEST_LIST);
    for (Enumeration e2 = rds.enumerateBranchNames(); e2.hasMoreElements();) {
      Element tmp;
      tmp = new Element(E_LATEST_REVISION);
      String branchName = (String)e2.nextElement();
      String revisionNumber = rds.getLatestRevision(branchName).toString();
      tmp.setAttribute(A_BRANCH_NAME, branchName);
      tmp.setAttribute(A_REVISION_NUMBER, revisionNumber);
      l.addContent(tmp);
    }
    return l;
  }

  /**
   * Each branch element holds one revision number, and its successor children list the revisions
   * that follow it. For example, revision 1.0 with successors 1.1 and 1.0.1 yields one branch
   * element with two successor children.
   */
  private Element branchListElement() {
    Element l = new Element(E_BRANCHLIST);
    for (Enumeration e2 = rds.enumerateRevisionNumbers(); e2.hasMoreElements();) {
      Element jb = new Element(E_BRANCH);
      // The element is attached before it is filled. This works because the parent holds a
      // reference to the same object, which is completed afterwards.
      l.addContent(jb);
      NodeRevisionNumber nr = (NodeRevisionNumber)e2.nextElement();
      jb.setAttribute(A_REVISION_NUMBER, nr.toString());
      Enumeration successors = rds.getSuccessors(nr);
      while (successors.hasMoreElements()) {
        Element tmp;
        tmp = new Element(E_SUCCESSOR);
        NodeRevisionNumber succ = (NodeRevisionNumber)successors.nextElement();
        tmp.setAttribute(A_REVISION_NUMBER, succ.toString());
        jb.addContent(tmp);
      }
    }
    return l;
  }

  NodeRevisionDescriptors getDescriptors() {
    return rds;
  }

  /**
   * Requires the initialRevision, branchList and latestList children. If one is missing, getChild
   * returns null and the next call on it throws NullPointerException.
   */
  private void toSlide(String uri) {
    NodeRevisionNumber n;
    Element ir = jdomAspect.getChild(E_INITIAL_REVISION);
    String rev = ir.getAttributeValue(A_REVISION_NUMBER);
    n = new NodeRevisionNumber(rev);
    Hashtable revisionDescriptors = new Hashtable();
    Element brl = jdomAspect.getChild(E_BRANCHLIST);
    Hashtable revisionNumbers = branches(brl);
    brl = jdomAspect.getChild(E_LATEST_LIST);
    Hashtable latestRevisionNumbers = latestRevisionNumbers(brl);
    rds = new NodeRevisionDescriptors(uri, n, revisionDescriptors,
      latestRevisionNumbers, revisionNumbers, false);
  }

  /**
   * Reads every child whatever its name. If a branch name repeats, the last revision read wins,
   * because Hashtable.put replaces the earlier value.
   */
  private Hashtable latestRevisionNumbers(Element brl) {
    Hashtable ret = new Hashtable();
    List l = brl.getChildren();
    for (Iterator iter = l.iterator(); iter.hasNext();) {
      Element latest = (Element)iter.next();
      String branchName = latest.getAttributeValue(A_BRANCH_NAME);
      String revisionNumber = latest.getAttributeValue(A_REVISION_NUMBER);
      ret.put(branchName, new NodeRevisionNumber(revisionNumber));
    }
    return ret;
  }

  /**
   * Maps each revision NodeRevisionNumber to a Vector of its successor NodeRevisionNumbers, in
   * document order. A branch element with no successor children maps to an empty Vector.
   */
  private Hashtable branches(Element brl) {
    Hashtable revisionNumbers = new Hashtable();
    List l = brl.getChildren(E_BRANCH);
    for (Iterator iter = l.iterator(); iter.hasNext();) {
      Element branch = (Element)iter.next();
      String revisionNumber = branch.getAttributeValue(A_REVISION_NUMBER);
      List children = branch.getChildren(E_SUCCESSOR);
      Vector succ = new Vector(children.size());
      for (Iterator iterator = children.iterator(); iterator.hasNext();) {
        Element suc = (Element)iterator.next();
        String rn = suc.getAttributeValue(A_REVISION_NUMBER);
        succ.add(new NodeRevisionNumber(rn));
      }
      revisionNumbers.put(new NodeRevisionNumber(revisionNumber), succ);
    }
    return revisionNumbers;
  }
}
