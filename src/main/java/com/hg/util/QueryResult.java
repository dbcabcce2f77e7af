/*
 * Holds a named, type-coded value; BaseResult uses codes 12, 9000 and 9001 for a string, a Row and
 * a RowSet.
 */
package com.hg.util;

public class QueryResult {
    
   public String name = "";
   
   public int type = 12;

   
   public Object value;
   
   
   public QueryResult(String name, int type, Object value)
   {
      this.name = name;
      this.type = type;
      this.value = value;
   }
}
