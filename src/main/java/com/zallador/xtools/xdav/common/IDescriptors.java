package com.zallador.xtools.xdav.common;

import java.util.Enumeration;

import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.lock.NodeLock;
import org.apache.slide.security.NodePermission;
import org.apache.slide.structure.ObjectNode;

/**
 * IDescriptors provides API for objects of IDescriptors class.
 * Is only data class - does not modify it's object data by itself.
 * 
 *
 */
public interface IDescriptors extends IDesc {

  /**
   * Sets ObjectNode. Analogous to 
   * DescriptorsImpl.setObjectNode(ObjectNode) so only documentDescriptors need to be modified
   * instead of NodeRevisionDescriptors and ObjectNode.
   * 
   * @param on - to be set.
   * 
   */
  public void setObjectNode(ObjectNode on);
  
  /**
   * Returns set ObjectNode. Kinda buffers object. Analogous to DescriptorsImpl.getObjectNode(). 
   * 
   * @return ObjectNode 
   */
  public ObjectNode getObjectNode();
  
  /**
   * Removes ObjectNode from IDescriptors.
   * 
   * @return 'true' if ObjectNode was successfully set to null.
   */
  public boolean removeObjectNode();
  
  /**
   * Sets NodeRevisionDescriptors of this IDescriptors as it is done 
   * in Slide when saving an object. Used for persisting it later. 
   * Is passed into TaminoDescriptorsHandler when it is crated.
   * 
   * @param nrds - NodeRevisionDescriptors to be set.
   */
  public void setRevisionDescriptors(NodeRevisionDescriptors nrds);

  /**
   * RETURNS NodeRevisionDescriptors of this IDescriptors. Analogous to DescriptorsImpl.getRevisionDescriptors(). 
   * 
   * @return NodeRevisionDescriptors - current NodeRevisionDescriptors. 
   */
  public NodeRevisionDescriptors getRevisionDescriptors();
  
  /**
   * Removes NodeRevisionDescriptors from this IDescriptors.
   * 
   * @param nrds NodeRevisionDescriptors to be removed
   * @return boolean - 'true' if IDescriptors does not own NodeRevisionDescriptors anymore
   */
  public boolean removeRevisionDescriptors(NodeRevisionDescriptors nrds);
    
  /**
   * Sets NodeRevisionDescriptor. 
   * 
   * @param nrd - to be set. 
   */
  public void setRevisionDescriptor(NodeRevisionDescriptor nrd);
  
  /**
   * Returns the NodeRevisionDescriptor associated to given number from this IDescriptors. 
   * 
   * @param nrn
   * @return NodeRevisionDescriptor - found NodeRevisionDescriptor for given number.
   */
  public NodeRevisionDescriptor getRevisionDescriptor(NodeRevisionNumber nrn);

  /**
   * Removes given NodeRevisionDescriptior from this IDescriptors. 
   * 
   * @param nrd
   * @return boolean - 'true' if IDescriptors does not own given NodeRevisionDescriptor
   *  anymore or there was none.
   */
  public boolean removeRevisionDescriptor(NodeRevisionDescriptor nrd);
  
  /**
   * Sets a NodePermission for this IDescriptors. Analogous to 
   * DescriptorsImpl.grantPermission(NodePermission) so that object does not need access to 
   * PermissionDescriptors secific classnames. 
   * 
   * @param np
   */
  public void grantPermission(NodePermission np);
  
  /**
   * Removes the given NodePermission from this IDescriptors. Analogous to 
   * DescriptorsImpl.(NodePermission) so that object does not need access to 
   * PermissionDescriptors secific classnames. 
   * 
   * @param np
   * @return - 'true' if NodePermission does not exist anymore.
   */
  public boolean revokePermission(NodePermission np);

  /**
   * Removes all granted NodePermissions from this IDescriptors. 
   * 
   * @return - 'true' if no NodePermission managed by this IDescriptors 
   * does exist anymore.
   */
  public boolean revokePermissions();
  /**
   * Returns all managed NodePermissions by this IDescriptors as Enumeration.
   * 
   * @return Enumeration - containing all NodePermissions of this IDescriptors.
   */
  public Enumeration getPermissions();
  
  /**
   * Sets a NodeLock to this IDescriptors. Analogous to 
   * DescriptorsImpl.setLock(NodeLock) so that object does not need access to 
   * LockDescriptors secific classnames.
   * 
   * @param nl
   */
  public void setNodeLock(NodeLock nl);

  /**
   * Removes the given NodeLock from this IDescriptors. 
   * 
   * @param nl
   * @return - 'true' if lock does not exist anymore.
   */
  public boolean removeLock(NodeLock nl);
    
  /**
   * Returns all locks owned by this IDescriptors as Enumeration.
   * 
   * @todo
   * Every implementation delivers an Enumeration object, even if there 
   * are no locks. Hasmore returns 'false' in this case so if only
   * one enumaration was needed everytime it should be created once in
   * constructor. Could be set in consturktor or logic could be changed
   * to allways return the same collection and method returns Collecion 
   * instead of Enumeration, makes much more sense if one looks to Collection 
   * API.
   * 
   * @return Enumeration - with all locks owned by this IDescriptors
   * 
   */
  public Enumeration getLocks();
  
  /**
   * Sets whetter this IDescriptors may be modified or not. If IDescriptors was created in this
   * transaction it is switched to true after commit. This method is 
   * used to ensure a desired error behaviour on modifing IDescriptors 
   * returned by mtl method read.
   * 
   * @param ro
   */
  public void setReadOnly(boolean ro);
  
  /**
   * Returns 'true' if IDescriptors may not be modified, 'false' if it can be modified.
   * Has everything to do with MTL not forGlobal caching !!!. Could be set before fetching 
   * IDescriptors if it is only fetched for reading or after commit() if IDescriptors 
   * was created during that transaction.
   * 
   * @return boolean - 'true' if IDescriptors may not be modified - 'false' if it may be modified.
   * 
   */
  public boolean isReadOnly();

  /**
   * Returns 'true' if IDescriptors has been marked to be deleted. Includes part of implemetation of 
   * delete method for IDescriptors objects. Does not mean object could not be detectable by any 
   * uri operation.
   * 
   * @return boolean - 'true' if IDescriptors has been marked to be deleted.
   * 
   */
  public boolean isDeleted();
  
  /**
   * Returns a clone of this IDescriptors.
   * @return IDescriptors
   */
  public IDescriptors getClone();
  
  /**
   * Locks descriptors for the current thread
   */
  public void tlock();
  
  /**
   * unTlocks descriptors for the current thread
   */
  public void unTlock();
  
  /**
   * true if descriptors was locked by a thread
   * @return boolean locked
   */
  public boolean isTlocked();
  
  /**
   * @return Thread that locked the descriptors if locked, null else
   */
  public Thread getTlockedBy();
  
  /**
   * @return long locking timestamep
   */
  public long getTlockedAt();

 
  
}
