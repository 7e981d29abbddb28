package com.zallador.tamino.db.api.command;

/**
 * A TCommandItem instance either represents a command string used to specify
 * action(s) to be performed on the XML data stored on the Tamino server on
 * an SysConnection, or the command's parameter and value assignments.
 * <p>
 * The commands and it's parameters are described in detail in the Tamino
 * Interface Documentation.
 *
 * @see com.zallador.tamino.db.api.command.TCommandValue
 * @see com.zallador.tamino.db.api.command.TCommand
 * @see com.zallador.tamino.db.api.command.TCommandParameterValue
 * @see com.zallador.tamino.db.api.command.TCommandParameter
 */
public abstract class TCommandItem
{
    /**
     * Holds the value representing the command item.
     */
    private Object value= null;

    /**
     * Creates a new command item holding the given string.
     */
    protected TCommandItem( String str )
    {
        value= ( str != null ) ? str : new String("");
    }

    /**
    * Creates a new command item holding the given object, e.g. a streamable value.
    */
    protected TCommandItem(Object streamable)
    {
        value = (streamable != null) ? streamable : new String("");
    }

    // ----------------- visitor pattern methods ----------------------
    /**
     * Returns the key-value pair to be put into the command string.
     *
     * @param visitor The visitor to be used to traverse the KeyValue chain of items.
     */
    public abstract void takeVisitor( TCommandItemVisitor visitor ) ;

    /**
     * toString.
     *
     * @return A String containing the Tamino command.
     */
    public String toString()
    {
        return value.toString();
    }

    /**
     * Returns the stored object.
     * Not public as it is for internal use only
     * @return Object stored object
     */
    protected final Object getValue()
    {
        return value;
    }

}
