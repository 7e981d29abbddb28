package com.zallador.tamino.db.api.command;

/**
 * TCommandParameterValue.
 */
public class TCommandParameterValue
        extends TCommandItem
{
    /**
     * TCommandParameterValue test.
     */
    public static final TCommandParameterValue TEST= new TCommandParameterValue( "test" ) ;

    /**
     * Creates a TCommandParameterValue instance.
     *
     * @param str A String containing the value of a TCommandParameter.
     */
    public TCommandParameterValue( String str )
    {
        super( str ) ;
    }

    /**
     * Creates a TCommandParameterValue instance from an integer value.
     *
     * @param value The value of a TCommandParameter.
     */
    public TCommandParameterValue( int value )
    {
        super( String.valueOf( value ) ) ;
    }
    
    // ----------------- visitor pattern methods ----------------------
	/**
	 * Returns the key-value pair to be put into the Tamino command string.
	 * 
	 * @param visitor The visitor causing this method to be executed.
	 */
	public void takeVisitor( TCommandItemVisitor visitor )
	{
	    visitor.visit( this ) ;
	}

}
