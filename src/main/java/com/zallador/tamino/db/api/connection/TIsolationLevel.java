/*
 * Type-safe enumeration of three isolation levels, each identified by a lowercase description that
 * toString returns and that equals and hashCode compare.
 */
package com.zallador.tamino.db.api.connection;

/**
 * Represents type-safe enums of the following possible values: SHARED, PROTECTED, UNPROTECTED.
 * The isolation level can be set using {@link TConnection}. The isolation level together with 
 * a lockwait mode form a {@link TIsolationMode}.
 */
public final class TIsolationLevel {
    private String description;

    /**
     * The constructor is private, so the three constants are the only instances.
     */
    private TIsolationLevel(String description) {
        this.description = description;
    }

    public static final TIsolationLevel UNPROTECTED = new TIsolationLevel(
            "unprotected");
    public static final TIsolationLevel SHARED = new TIsolationLevel("shared");
    public static final TIsolationLevel PROTECTED = new TIsolationLevel(
            "protected");

    /**
     * This text is the value TIsolationMode.writeTo sends as the ISOLATION_LEVEL command
     * parameter.
     */
    public String toString() {
        return description;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TIsolationLevel))
            return false;

        // Because only the three constants exist, comparing descriptions gives the same result as
        // comparing identity.
        return this.description.equals(((TIsolationLevel) o).description);
    }

    public int hashCode() {
        return description.hashCode();
    }
}
