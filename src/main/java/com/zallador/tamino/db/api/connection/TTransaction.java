package com.zallador.tamino.db.api.connection;

/** 
 * <code>TTransaction</code>is the transaction interface for transaction oriented operations.<br>
 * This kind of operations can only be performed on XML data sources, 
 * which provide support for transaction oriented operations.<br>
 * Transactions provides the ability to combine several actions into a single unit of work.
 * The actions performed within a transaction succeed as a whole or all fail.
 * 
 *<p>
 * Currently two kinds of transactions are supported:<br>
 *    - local Transactions<br>
 *    - global Transactions<br>
 * <P>
 * A <code>TLocalTransaction</code> defines a transaction scope 
 * which is controlled and coordinated by the <code>TConnection</code> instance that created the transaction.
 * See <code>TLocalTransaction</code> for more information concerning local transactions.
 * 
 * <p>
 * XA enables applications to perform transactional operations with two or more XML data sources 
 * (such as databases or message queues) within a single global transaction that can span multiple <code>TConnections</code>.
 * <br>That is, the access to different XML data sources is combined into a single, global transaction 
 * that can be coordinated by the Java/XA transaction manager.
 * This can be used  to guarantee that the global transactions behavior conforms to the ACID rules.
 * 
 * @see TLocalTransaction
 * 
 */
public interface TTransaction
{
}
