/*
 * Holds an optional isolation level and an optional lockwait mode, and writes whichever are set as
 * command-statement parameters. Either part may be null, meaning not given; isGiven reports
 * whether both are set, and reset clears both. The two static defaults pair SHARED with YES for
 * local transactions and UNPROTECTED with NO for auto-commit.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.command.TCommandParameter;
import com.zallador.tamino.db.api.command.TCommandParameterValue;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.common.TTrace;

/**
 * Represents an isolation mode, consisting of an isolation level and a lockwait mode.
 */
public class TIsolationMode {
    /**
     * Constructs an empty {@link TIsolationMode} instance with neither isolation level
     * nor lockwait mode set.
     */
    protected TIsolationMode() {
        isolationLevel = null;
        lockwaitMode = null;
    }
    /**
     * Constructor.
     * @param isolationLevel isolation level
     * @param lockwaitMode lockwait mode
     */
    protected TIsolationMode(TIsolationLevel isolationLevel,
            TLockwaitMode lockwaitMode) {
        this.isolationLevel = isolationLevel;
        this.lockwaitMode = lockwaitMode;
    }

    /**
     * Writes the isolation mode into a {@link TCommandStatement}.
     * @param command {@link TCommandStatement} to write in
     */
    protected void writeTo(TCommandStatement command) {
        // Only parts that are set get written; for example, a mode with only SHARED adds just
        // ISOLATION_LEVEL with the value "shared".
        if (isolationLevel != null) {
            TTrace.trace(this,
                    "Writing isolation mode to CommandStatement, isolationLevel:"
                            + getIsolationLevel());
            command
                    .addCommandParameter(
                            TCommandParameter.ISOLATION_LEVEL,
                            new TCommandParameterValue(getIsolationLevel()
                                    .toString()));
        }

        if (lockwaitMode != null) {
            TTrace.trace(this,
                    "Writing isolation mode to CommandStatement, lockwaitMode:"
                            + getLockwaitMode());
            // The lockwait mode's toString provides the parameter value.
            command.addCommandParameter(TCommandParameter.LOCKWAIT_MODE,
                    new TCommandParameterValue(getLockwaitMode().toString()));
        }
    }

    protected void setIsolationLevel(TIsolationLevel isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    /**
     * Passing null clears just this part and makes isGiven return false.
     */
    protected void setLockwaitMode(TLockwaitMode lockwaitMode) {
        this.lockwaitMode = lockwaitMode;
    }

    /**
     * @return returns TIsolationLevel
     */
    public TIsolationLevel getIsolationLevel() {
        return isolationLevel;
    }

    /**
     * @return returns TLockwaitMode
     */
    public TLockwaitMode getLockwaitMode() {
        return lockwaitMode;
    }

    /**
     * @return true if all mode parameters for this instance are set
     */
    public boolean isGiven() {
        // Both parts are needed; for example, a set level with a null lockwait mode gives false.
        return lockwaitMode != null && isolationLevel != null;
    }

    /**
     * @return the isolation mode as a human readable string
     */
    public String toString() {
        StringBuffer str = new StringBuffer("Session State");
        // Null parts print as the text null; for example, SHARED with no lockwait mode prints
        // IsolationLevel=shared LockwaitMode=null.
        str.append("\tIsolationLevel=").append(isolationLevel).append(
                " LockwaitMode=").append(lockwaitMode);
        return str.toString();
    }

    public void reset() {
        // Returns the instance to the not-given state that the no-argument constructor produces.
        isolationLevel = null;
        lockwaitMode = null;
    }

    /**
     * Default isolation mode for local transaction mode.
     */
    public static final TIsolationMode DEFAULT_LOCAL_TRANSACTION_MODE = new TIsolationMode(
            TIsolationLevel.SHARED, TLockwaitMode.YES);
    /**
     * Default isolation mode for auto commit mode.
     */
    public static final TIsolationMode DEFAULT_AUTO_COMMIT_MODE = new TIsolationMode(
            TIsolationLevel.UNPROTECTED, TLockwaitMode.NO);

    private TIsolationLevel isolationLevel = null;
    private TLockwaitMode lockwaitMode = null;
}
