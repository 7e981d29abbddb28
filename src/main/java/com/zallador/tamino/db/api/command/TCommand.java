package com.zallador.tamino.db.api.command;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * TCommand specifies the main commands to be used with the Tamino XML Server. The possible 
 * parameters for the commands are stored in the class TCommandParamter. Additionally, the command
 * line in a SysConnection can be built up by using the TCommandStatement.
 *
 * @see com.zallador.tamino.db.api.command.TCommandParameter
 * @see com.zallador.tamino.db.api.command.TCommandStatement
 */
public final class TCommand
    extends TCommandItem
{
    /**
     * TCommand _process.
     */
    public static final TCommand PROCESS= new TCommand( "_process" ) ;

    /**
     * TCommand _delete.
     */
    public static final TCommand DELETE= new TCommand( "_delete" ) ;

    /**
     * TCommand _define.
     */
    public static final TCommand DEFINE= new TCommand( "_define" ) ;

    /**
     * TCommand _undefine.
     */
    public static final TCommand UNDEFINE= new TCommand( "_undefine" ) ;

    /**
     * TCommand _xql.
     */
    public static final TCommand XQL= new TCommand( "_xql" ) ;

    /**
     * TCommand _connect.
     */
    public static final TCommand CONNECT= new TCommand( "_connect" ) ;

    /**
     * TCommand _disconnect.
     */
    public static final TCommand DISCONNECT= new TCommand( "_disconnect" ) ;

    /**
     * TCommand _commit.
     */
    public static final TCommand COMMIT= new TCommand( "_commit" ) ;

    /**
     * TCommand _rollback.
     */
    public static final TCommand ROLLBACK= new TCommand( "_rollback" ) ;

    /**
     * TCommand _cursor.
     */
    public static final TCommand CURSOR= new TCommand( "_cursor" ) ;

    /**
     * TCommand _diagnose.
     */
    public static final TCommand DIAGNOSE= new TCommand( "_diagnose" ) ;

    /**
     * TCommand _api_test.
     */
    public static final TCommand API_TEST= new TCommand( "_api_test" ) ;
    
    
    /**
     * A HashMap storing all initialized TCommand objects.
     */
    private static HashMap commandMap= null ;
    
    static Class cachedClass;
    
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
    
    
    // ---------------- static methods, factory constructor -----------
    /**
     * Returns the TCommand object stored in a HashMap identified by the
     * using a String.
     * Both possible parameters are defined as static constants within
     * the TCommand class.
     *
     * @param cmdStr A String containing the keyword typically starting with an underscore '_'.
     * @return The TCommand object defined by cmdStr as a static variable.
     */
    public static synchronized TCommand getCommand( String cmdStr )
    {
        if( commandMap == null )
            TCommand.initializeMap() ;
            
        return (TCommand)commandMap.get( cmdStr.toLowerCase() ) ;
    }

    /**
     * Creates a TCommand object.
     *
     * @param str A String containing the command name.
     */
    private TCommand( String str )
    {
        super( str ) ;
    }

    /**
     * Initializes the TCommand HashMap used to store the references to the TCommand
     * objects created.
     * For each member object a key-value pair is put into the map,
     * using the members toString().toLowerCase() method result as the key and
     * the member object as the value.
     */
    private static void initializeMap()
    {
        try
        {
            commandMap= new HashMap() ;
            Class thisClass = null;
            if(cachedClass == null)
            {
                cachedClass = thisClass = classForName( "com.zallador.tamino.db.api.command.TCommand" );
            } else
            {
                thisClass = cachedClass;
            }
            Field fields[] = thisClass.getDeclaredFields() ;
            for( int i= 0 ; i < fields.length; i++ )
            {
                if( fields[ i ].getType() == thisClass )
                {
                    Object ref= fields[ i ].get( null ) ;
                    if( ref != null )
                    {
                        TCommand cmd= (TCommand)ref ;
                        commandMap.put( ref.toString().toLowerCase(), ref ) ;
                    }
                }
            }
        }
        catch( Exception ex )
        {
            //ignore it , we will have an empty map
        }
    }
    
    /**
     * Loads the named class, turning a missing class into a NoClassDefFoundError.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
