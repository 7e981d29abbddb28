package com.zallador.tamino.db.api.command;

import com.zallador.tamino.db.api.io.TStreamable;

/**
 * TCommandValue defines possible values for TCommands.
 * 
 * See also the DTD file for possible values with each command.
 *
 * @see com.zallador.tamino.db.api.command.TCommand
 */
public class TCommandValue extends TCommandItem
{
    /**
     * TCommandValue open.
     */
    public static final TCommandValue OPEN= new TCommandValue( "open" ) ;

    /**
     * TCommandValue close.
     */
    public static final TCommandValue CLOSE= new TCommandValue( "close" ) ;

    /**
     * TCommandValue fetch.
     */
    public static final TCommandValue FETCH= new TCommandValue( "fetch" ) ;

    /**
     * TCommandValue ping.
     */
    public static final TCommandValue PING= new TCommandValue( "ping" ) ;

    /**
     * TCommandValue echo.
     */
    public static final TCommandValue ECHO= new TCommandValue( "echo" ) ;

    /**
     * TCommandValue time.
     */
    public static final TCommandValue TIME= new TCommandValue( "time" ) ;

    /**
     * TCommandValue version.
     */
    public static final TCommandValue VERSION= new TCommandValue( "version" ) ;

    /**
     * TCommandValue apiversion.
     */
    public static final TCommandValue API_VERSION= new TCommandValue( "apiversion" ) ;

    
    private boolean hasStreamableValue = false;
    
    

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
	
	
	/**
     * Creates a TCommandValue instance.
     *
     * @param str A String containing the value of a TCommand.
     */
    public TCommandValue( String str )
    {
        super( str ) ;
    }

    /**
    * Creates a TCommandValue instance.
    * Setting the Streamable as the value in the CommandItem
    * @param command_val_stream contains the value of a TCommand
    */
    public TCommandValue(TStreamable command_val_stream)
    {
        super(command_val_stream);
        hasStreamableValue = true;
    }
    
    /**
     * returns the streamable value, or null if this value is not streamable
     */
    public TStreamable getStreamableValue()
    {
        if(hasStreamableValue == true)
            return (TStreamable)this.getValue();
        else
            return null;
    }
    
    /**
     * returns true if the current object is a streamable one
     */
    public boolean hasStreamableValue()
    {
        return hasStreamableValue;
    }
    
    /**
     * overriding the toString() of CommandItem
     */
   public String toString()
   {
      if(hasStreamableValue == false)
      {
         return super.toString();
      }
      else
      {
          return "streamable";
      }

   }    
}
