/*
 * Holds the state shared by repository structure checks: a database session, a collection name, a
 * store name, and a checkOnly flag that is false by default and set through setCheckOnly.
 * Subclasses supply checkAndRepair.
 */
package com.zallador.xtools.xdav.util.repairer;

import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;

/**
 * Abstract parent class for XML structure checks.
 */
public abstract class AbstractWebDAVtest implements XGlobals {
	/**
	 * Static, so every check instance writes to this one log writer.
	 */
	public static XRepairLogWriter logWriter=new XRepairLogWriter();
	protected XUtilDbSession dbSession;
	protected String taminoCollection;
	protected String store;
	protected boolean checkOnly=false;

	public AbstractWebDAVtest(XUtilDbSession dbSession, String taminoCollection, String store) {
		this.dbSession=dbSession;
		this.taminoCollection=taminoCollection;
		this.store=store;
	}

	/**
	 * triggers the concrete checks
	 * @return true if success
	 */
	public abstract boolean checkAndRepair(boolean allways);

	/**
	 * changes are allowed only if CheckOnly=false
	 * @param c true if repair actions are not allowed
	 */
	protected void setCheckOnly(boolean c) {
		checkOnly=c;
	}
}
