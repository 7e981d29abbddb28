package com.zallador.tamino.db.api.command;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Enumerates possible parameters for a command.
 * The commands and it's parameters are described in detail in the Tamino
 * Interface Documentation.
 *
 */
public final class TCommandParameter
    extends TCommandItem
{
    /**
     * TCommandParameter _encoding.
     */
    public static final TCommandParameter ENCODING= new TCommandParameter( "_encoding" ) ;

    /**
     * TCommandParameter _sessionid.
     */
    public static final TCommandParameter SESSION_ID= new TCommandParameter( "_sessionid" ) ;

    /**
     * TCommandParameter _sessionkey.
     */
    public static final TCommandParameter SESSION_KEY= new TCommandParameter( "_sessionkey" ) ;

    /**
     * TCommandParameter _isolation.
     */
    public static final TCommandParameter ISOLATION_LEVEL= new TCommandParameter( "_isolation" ) ;

    /**
     * TCommandParameter _lockwait.
     */
    public static final TCommandParameter LOCKWAIT_MODE= new TCommandParameter( "_lockwait" ) ;

    /**
     * TCommandParameter _doctype.
     */
    public static final TCommandParameter DOCTYPE= new TCommandParameter( "_doctype" ) ;

    /**
     * TCommandParameter _document.
     */
    public static final TCommandParameter DOCUMENT= new TCommandParameter( "_document" ) ;

    /**
     * TCommandParameter _mode.
     */
    public static final TCommandParameter MODE= new TCommandParameter( "_mode" );

    /**
     * TCommandParameter _scroll.
     */
    public static final TCommandParameter SCROLL = new TCommandParameter( "_scroll" );

    /**
     * TCommandParameter _handle.
     */
    public static final TCommandParameter HANDLE = new TCommandParameter( "_handle" );

    /**
     * TCommandParameter _position.
     */
    public static final TCommandParameter POSITION = new TCommandParameter( "_position" );

    /**
     * TCommandParameter _quantity.
     */
    public static final TCommandParameter QUANTITY = new TCommandParameter( "_quantity" );

    // ---------------- static methods, private variables, factory constructor -----------
    
    /**
     * A HashMap storing all initialized TCommandParameter objects.
     */
    private static HashMap commandParameterMap= null ;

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
     * Returns the TCommandParameter object stored in a HashMap identified by the
     * using a String.
     * Both possible parameters are defined as static constants within
     * the TCommandParameter class.
     *
     * @param parmStr A String containing the parameter keyword.
     * @return The TCommandParameter object defined by parmStr as a static
     * variable.
     */
    public static synchronized TCommandParameter getCommandParameter( String parmStr )
    {
        if( commandParameterMap == null )
            TCommandParameter.initializeMap() ;
            
        return (TCommandParameter)commandParameterMap.get( parmStr.toLowerCase() ) ;
    }
    
    /**
     * Creates a TCommandParameter object.
     *
     * @param str A String containing the parameter.
     */
    private TCommandParameter( String str )
    {
        super( str ) ;
    }

    /**
     * Initializes the TCommandParameter HashMap used to store the references to the TCommandParameter
     * objects created.
     * For each member object a key-value pair is put into the map,
     * using the members toString().toLowerCase() method result as the key and
     * the member object as the value.
     */
    private static void initializeMap()
    {
    	try
        {
            commandParameterMap= new HashMap() ;
            Class thisClass= Class.forName( "com.zallador.tamino.db.api.command.TCommandParameter" );
            Field fields[]= thisClass.getDeclaredFields() ;
            for( int i= 0 ; i < fields.length; i++ )
            {
                if( fields[ i ].getType() == thisClass )
                {
                    Object ref= fields[ i ].get( null ) ;
                    if( ref != null )
                    {
                        TCommandParameter cmdParm= (TCommandParameter)ref ;
                        commandParameterMap.put( ref.toString().toLowerCase(), ref ) ;
                    }
                }
            }
        }
    	catch( Exception ex )
        {
            //ignore it , we will have an empty map
        }
    }
    
}
