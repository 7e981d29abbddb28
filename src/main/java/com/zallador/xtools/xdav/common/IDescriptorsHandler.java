/*
 * Declares the handler that supplies IDescriptors for a uri from a NodeRevisionDescriptor and the
 * isnr flag. It takes part in a transaction through prepare, commit and rollback. Repair mode is
 * set for a duration and released explicitly; while it is active, changes become permanent at once
 * instead of waiting for commit or rollback. Each operation that can fail declares XException.
 */
package com.zallador.xtools.xdav.common;

import org.apache.slide.content.NodeRevisionDescriptor;

public interface IDescriptorsHandler {

  /**
   * default intial capacity for all descriptorsHandlers
   */
  int INITIAL_CAPACITY = 11;
  
  /**
   * Initialize
   *
   */
  public void initialize();
  
  
  /**
   * @return true if handler is in repair mode.
   */
  public boolean isInRepairMode();
	
  /**
	 * Record the property that all changes of the handler lead to immediate permanent 
	 * changes, otherwise it depends on a commit/rollback.
	 * @param duration time after which repair mode should return to default
	 * @param unit
	 * @exception throws an exception if this handler is already launched in the 
	 * current transaction, and it is not possilbe to change it to immediate repair 
	 * mode afterwards 
	 */
	public void setRepairMode(int duration, long unit) throws XException;
	
	
  /**
   * release repair mode
   * @throws XException 
   */
	public void releaseRepairMode() throws XException;
  
  
  /**
   * @return IDescriptors
   */
  public IDescriptors get(String uri, NodeRevisionDescriptor nrd, boolean isnr) throws XException;
  
  
  /**
   * prepare
   * @throws XException
   */
  public void prepare() throws XException;
  
  /**
   * commit
   * @throws XException
   */
  public void commit(boolean onePhaseCommit) throws XException;
  
  
  /**
   * rollback
   * @throws XException
   */
  public void rollback() throws XException;
  
  
}
