/*
 * Joins the array elements' toString values with ", ", writing "null" for null elements. {1, null,
 * "x"} gives "1, null, x" and an empty array gives "".
 */
package com.zallador.common.instrumentation.logging;

public class LogParmsObjArray {

private Object[] parms;

protected LogParmsObjArray(Object[] parms)
{
    this.parms = parms;
}


public String toString()
{
 String result = new String();

 for (int i=0; i< parms.length; i++)
 {
  if (i >0) result = result.concat(", ");
  if (parms[i] != null)
    result = result.concat(parms[i].toString());
  else
    result = result.concat ("null");
 }

 return result;
}


}
