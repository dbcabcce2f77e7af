/*
 * Builds an SQL equality condition from a Row, with one "name = value" term per field joined by
 * AND and each value rendered by ArgSplitter.toSqlValue. When testColumnQualified is set, a dotted
 * field name is written using the field's short name. A row with no fields yields an empty string.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.sql.ArgSplitter;

public class SqlWhere {

   public static String toWhereClause(Row row) 
   {
      return toWhereClauseQualified( row, false);
      
   }
   
   public static String toWhereClauseQualified(Row row, boolean testColumnQualified)
   {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i < row.fieldSize(); i++)
      {
         Field f = row.fieldAt(i);
         
         if (i > 0) sb.append(" AND ");
         
         String value = ArgSplitter.toSqlValue(row.getString(f.name));
         
         if ((testColumnQualified) && (f.name.indexOf(".") >= 0))
            sb.append(f.getShortName());
         else sb.append(f.name);
         
         sb.append(" = ");
         sb.append(value);
      }
      
      return sb.toString();
   }
   
}
