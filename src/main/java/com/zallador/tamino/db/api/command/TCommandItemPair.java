package com.zallador.tamino.db.api.command;

/**
 * A key-value pair of command items, e.g. a command and its value or
 * a command parameter and its value.
 *
 * @see com.zallador.tamino.db.api.command.TCommandValue
 * @see com.zallador.tamino.db.api.command.TCommand
 * @see com.zallador.tamino.db.api.command.TCommandParameterValue
 * @see com.zallador.tamino.db.api.command.TCommandParameter
 */
public class TCommandItemPair
{
    /**
     * The command.
     */
    TCommandItem key= null ;

    /**
     * The command's parameter value.
     */
    TCommandItem value= null ;

    /**
     * Creates a new command item pair.
     *
     * @param command The command to be set.
     * @param value The value assigned to the command.
     */
    public TCommandItemPair( TCommandItem command, TCommandItem value )
    {
    	this.key = command ;
        this.value = value ;
    }
    
    /**
     * Returns the key element.
     * 
     * @return The key item.
     */
    public TCommandItem getKey()
    {
        return key ;
    }

    /**
     * Returns the value element.
     * 
     * @return The value item.
     */
    public TCommandItem getValue()
    {
        return value ;
    }

    /**
     * toString.
     *
     * @return A String containing the Tamino command.
     */
    public String toString()
    {
        return( key.toString() + "=" + value.getValue().toString() ) ;
    }
}
