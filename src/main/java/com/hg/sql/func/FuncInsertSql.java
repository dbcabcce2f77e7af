/*
 * Generates INSERT statements that reproduce the rows of a table. calculate splits an optional
 * owner from the table name and queries the table, adding a where clause if one is given. It hands
 * the result to toSql, which writes one statement per row. FuncDeleteSql reuses calculate and
 * replaces only toSql.
 */
package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 根据条件生成insert语句.  
 * 函数原型: INSERT_SQL(table[,where[,tarTable]])  
 * 参数说明:   
 *   table:表   
 *   where:条件,可省略  
 *   tarTable:目标表,可省略.与原表名相同.  
 */
public class FuncInsertSql extends Function {

    public FuncInsertSql() {
        minParam = 1;
        maxParam = 3;
        defParams.add(new DefParam("table", Types.VARCHAR));
        defParams.add(new DefParam("where", Types.VARCHAR));
        defParams.add(new DefParam("tarTable", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        String sql;
        String towner = "";
        // Table names are upper-cased. 'hr.emp' splits into owner HR and table EMP, while a name
        // without a dot uses the session's default schema.
        String ttable = MapUtil.getString(map, "table", "").toUpperCase();
        // A dot at position 0 does not count as an owner separator, so such a name takes the
        // default-schema branch.
        if (ttable.indexOf(".") > 0) {
            towner = ttable.substring(0, ttable.indexOf("."));
            ttable = ttable.substring(ttable.indexOf(".") + 1);
        } else {
            towner = conn.session.defaultSchema;
        }
        sql = "select * from " + towner + "." + ttable;
        String where = MapUtil.getString(map, "where", "");
        // The where text is appended as given, so where 'id>5' gives 'select * from HR.EMP where
        // id>5'.
        if (where.length() > 0) {
            sql = sql + " where " + where;
        }
        try {
            RowSet rs = conn.query(sql);
            return toSql(rs, towner + "." + ttable,
                    MapUtil.getString(map, "tarTable", "").toUpperCase());
        } catch (Exception ee) {
            // Any failure in the query or in toSql yields an empty string instead of an error.
            return "";
        }
    }

    /**
     * The column list is built once and reused as the prefix of every row's statement. Each value
     * is read as text, with empty text as the default, and quoted with ArgSplitter.quote.
     */
    protected String toSql(RowSet rs, String table, String tarTable) throws HgException {
        StringBuffer sb = new StringBuffer();
        StringBuffer head = new StringBuffer();
        head.append("insert into ");
        // An empty tarTable keeps the owner-qualified source table as the target.
        if (tarTable.length() == 0) {
            head.append(table);
        } else {
            head.append(tarTable);
        }
        head.append(" (");
        for (int i = 0; i < rs.fieldSize(); i++) {
            if (i > 0) {
                head.append(", ");
            }
            head.append(rs.fieldAt(i).getShortName());
        }
        head.append(") values (");
        for (int i = 0; i < rs.size(); i++) {
            sb.append(head);
            Row r = rs.get(i);
            for (int j = 0; j < rs.fieldSize(); j++) {
                if (j > 0) {
                    sb.append(", ");
                }
                sb.append(ArgSplitter.quote(r.getString(rs.fieldAt(j).name, "")));
            }
            // Each statement ends with a semicolon and a newline, so two rows give two lines.
            sb.append(");\n");
        }
        return sb.toString();
    }

}
