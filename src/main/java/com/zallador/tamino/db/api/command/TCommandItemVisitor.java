package com.zallador.tamino.db.api.command;

/**
 * This visitor is used to iterate over all command (parameter) values
 * stored in a TCommandStatement.
 * 
 * @see com.zallador.tamino.db.api.command.TCommand
 * @see com.zallador.tamino.db.api.command.TCommandValue
 * @see com.zallador.tamino.db.api.command.TCommandParameter
 * @see com.zallador.tamino.db.api.command.TCommandParameterValue
 */
public interface TCommandItemVisitor
{
    /**
     * Visits the given TCommand object.
     * 
     * @param cmd The TCommand to should be visited.
     */
    public abstract void visit( TCommand cmd ) ;
    
    /**
     * Visits the given TCommandValue object.
     * 
     * @param cmdVal The TCommandValue to should be visited.
     */
    public abstract void visit( TCommandValue cmdVal ) ;
    
    /**
     * Visits the given TCommandParameter object.
     * 
     * @param cmdParam The TCommandParameter to should be visited.
     */
    public abstract void visit( TCommandParameter cmdParam ) ;
    
    /**
     * Visits the given TCommandParameterValue object.
     * 
     * @param cmdValue The TCommandParameterValue to should be visited.
     */
    public abstract void visit( TCommandParameterValue cmdValue ) ;
    
}
