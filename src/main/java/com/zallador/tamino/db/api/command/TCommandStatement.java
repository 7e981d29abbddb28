package com.zallador.tamino.db.api.command;

import com.zallador.tamino.db.api.common.TContractVerifier;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * TCommandStatement stores a command line consisting of a sequence of TCommand and
 * TCommandParameter objects.
 *
 */
public class TCommandStatement
{
    /**
     * ArrayList that stores the command string built up.
     */
    private ArrayList commandItemList= new ArrayList() ;
    
    /**
     * TCommand stored as the main command.
     */
    private TCommand mainCommand= null ;
    
    /**
     * TCommandValue stored as the main command's value.
     */
    private TCommandValue mainCommandValue= null ;

    /**
     * Indicates that at least one command was given in
     * the command statement.
     */
    private boolean isGiven= false ;

    /**
     * Creates an empty TCommandStatement.
     */
    public TCommandStatement()
    {
    }

    /**
     * Creates a TCommandStatement with the minimal command value pair.
     *
     * @param command The main command.
     * @param commandValue The value of the main command.
     */
    public TCommandStatement( TCommand command, TCommandValue commandValue  )
    {
        addCommand( command, commandValue ) ;
    }

    /**
     * Adds a command-commandValue pair to the TCommandStatement.
     *
     * @param command The Tamino XML Server command to be used.
     * @param commandValue The command's value.
     */
    public void addCommand( TCommand command, TCommandValue commandValue )
    {
        if( command!= null && commandValue != null )
        {
        	this.isGiven= true ;
            
            commandItemList.add( new TCommandItemPair( command, commandValue ) );
        
            if( mainCommand== null )
            {
                mainCommand= command ;
                mainCommandValue= commandValue ;
            }
        }
    }

    /**
     * Adds a commandParameter-value pair to the TCommandStatement.
     *
     * @param cmdParameter The Tamino XML Server parameter to be used.
     * @param cmdParameterVal The commamnd parameter's value.
     */
    public void addCommandParameter( TCommandParameter cmdParameter, TCommandParameterValue cmdParameterVal  )
    {
        TContractVerifier.precondition( this.isGiven, "No command is given. Adding a command parameter is not possible!" );
        
            commandItemList.add( new TCommandItemPair( cmdParameter, cmdParameterVal ) );
    }

    /**
     * Returns an iterator to move over all command parameters of this TCommandStatement.
     *
     * @return The ArrayLists iterator to to move over all parameter values of this commandStatement.
     */
    public Iterator getIterator()
    {
        return commandItemList.iterator() ;
    }

    /**
     * Returns the TCommand used during construction.
     *
     * @return The at construction time given TCommand.
     */
    public TCommand getCommand()
    {
        return mainCommand ;
    }
    
    /**
     * Returns the TValueItem assigned to the TCommand used at construction.
     *
     * @return The at construction time given TCommand's TCommandValue.
     */
    public TCommandValue getCommandValue()
    {
        return mainCommandValue ;
    }

    /**
     * toString.
     *
     * @return A String containing the Tamino command.
     */
    public String toString()
    {
        StringBuffer cmdStrBuffer = new StringBuffer();
        
        for( int i = 0; i < commandItemList.size(); i++ )
        {
            if( i == 0 )
                cmdStrBuffer.append( ((TCommandItemPair)commandItemList.get(0)).toString() ) ;
            else
            {
                cmdStrBuffer.append( "&" ) ;
                cmdStrBuffer.append( ((TCommandItemPair)commandItemList.get(i)).toString() ) ;
            }
        }
        
        return cmdStrBuffer.toString();
    }

    /**
     * Clears this instance.
     */
    public void clear()
    {
        Iterator itr = commandItemList.iterator() ;
    	while( itr.hasNext() )
    	{
            itr.next() ;
            itr.remove() ;
    	}
        this.mainCommand= null ;
        this.mainCommandValue= null ;
        this.isGiven= false ;
    }
    
    
    /**
     * Returns a flag to indicate if TCommandStatement is filled or not.
     *
     * @return True if a command is given to the TCommandStatement.
     */
    protected boolean isGiven()
    {
        return isGiven ;
    }

	public static void main( String[] args ) throws Exception
	{
	    TCommandStatement commandStatement= new TCommandStatement( TCommand.CONNECT, new TCommandValue( "*" ) ) ;
	    System.out.println( "CommandStatement:"+commandStatement.toString() ) ;
	    
	    commandStatement.clear() ;
	    	    
		commandStatement.addCommand( TCommand.PROCESS, new TCommandValue( "<xml>Hello World</xml>" ) );
	    commandStatement.addCommand( TCommand.COMMIT, new TCommandValue( "*" ) ) ;
	    
	    commandStatement.addCommandParameter( TCommandParameter.SESSION_ID, new TCommandParameterValue( 1 ) ) ;
		commandStatement.addCommandParameter( TCommandParameter.SESSION_KEY, new TCommandParameterValue( 11 ) ) ;

	    System.out.println( "CommandStatement:"+commandStatement.toString() ) ;
	}

}
