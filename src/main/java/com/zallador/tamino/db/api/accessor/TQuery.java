package com.zallador.tamino.db.api.accessor;

/**
 * A query expression to be sent to Tamino, e.g. as the value of _xql.
 */
public class TQuery
{
   /**
    * Constructor for derived classes.
    * @param expression the query expression.
    */
   protected TQuery( String expression)
   {
      this.expression = (expression != null) ? expression : "";
   }

   /**
    * Creates a query for the given expression.
    * @param expression the query expression.
    * @return a new query.
    */
   public static TQuery newInstance( String expression)
   {
      return new TQuery( expression);
   }

   /**
    * @return the query expression.
    */
   public String getExpression()
   {
      return expression;
   }

   /**
    * @return the query expression.
    */
   public String toString()
   {
      return expression;
   }

   private String expression = null;
}
