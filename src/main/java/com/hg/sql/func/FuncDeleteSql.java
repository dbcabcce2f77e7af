/*
 * Builds a text of DELETE statements, one for each row a query returns. It reuses the argument
 * handling and query in FuncInsertSql's calculate and replaces only the text generation in toSql.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.SqlWhere;

/**
 * 把查询的结果生成delete语句.  
 * 函述原型: DELETE_SQL(table[,where[,tarTable]])  
 * 参数说明:   
 * table:表  
 * where:条件,可省略  
 * tarTable:替换成的目标表,可缺省.  
 * 返回值: 文本  
 */
public class FuncDeleteSql extends FuncInsertSql {

    protected String toSql(RowSet rs, String table, String tarTable) throws HgException {
        StringBuffer sb = new StringBuffer();
        StringBuffer head = new StringBuffer();
        head.append("delete from ");
        // An empty tarTable makes the statements target the queried table itself.
        if (tarTable.length() == 0) {
            head.append(table);
        } else {
            head.append(tarTable);
        }
        head.append(" where ");
        for (int i = 0; i < rs.size(); i++) {
            sb.append(head);
            // Each row becomes its own where clause, so a three-row result yields three
            // statements, each ending with a semicolon and a newline.
            sb.append(SqlWhere.toWhereClauseQualified(rs.get(i), true));
            sb.append(";\n");
        }
        return sb.toString();
    }
}
