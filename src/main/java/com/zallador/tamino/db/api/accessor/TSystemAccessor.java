package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.response.TServerEcho;
import com.zallador.tamino.db.api.response.TServerTime;

/**
 * <p>Defines a TSystemAccessor.
 * 
 * @see com.zallador.tamino.db.api.accessor.TAccessor
 * @see com.zallador.tamino.db.api.accessor.TAccessLocation
 */
public interface TSystemAccessor extends TAccessor {
	
	/**
     * Returns true if the server is alive.
	 * <p>This method uses the <code>diagnose(ping)</code> command.
     * 
     * @return boolean true if the server is alive.
	 * @throws TAccessorException
	 */    
    public boolean isServerAlive() throws TAccessorException;
	
    /**
     * Gets the echo of the Tamino server.
	 * <p>This method uses the <code>diagnose(echo)</code> command.
     * 
     * @return TServerEcho {@link com.zallador.tamino.db.api.response.TServerEcho}.
	 * @throws TAccessorException
     */    
    public TServerEcho getServerEcho() throws TAccessorException;
 
    /**
     * Gets the current version of the Tamino server.
	 * <p>This method uses the <code>diagnose(version)</code> command.
     * 
     * @return String the version of the server for this run.
	 * @throws TAccessorException
     */    
    public String getServerVersion() throws TAccessorException;

    /**
     * Gets the current API-version of the Tamino server.
	 * <p>This method uses the <code>diagnose(apiVersion)</code> command.
     * 
     * @return String the API-version of the server for this run.
	 * @throws TAccessorException
     */    
    public String getServerAPIVersion() throws TAccessorException;    
    
    /**
	 * Gets the time of the Tamino server.
     * <p> This method uses the <code>diagnose(time)</code> command
     * @return TServerTime {@link com.zallador.tamino.db.api.response.TServerTime}.
	 * @throws TAccessorException
	 */
    public TServerTime getServerTime() throws TAccessorException;

    /**
	 * Gets the version of the Software AG Tamino API.
     */    
    public String getAPIVersion();
}
