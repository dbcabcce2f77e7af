/*
 * Runs a SQL statement through a schema whose type must be JDBC, either on the current connection
 * or with null passed in its place. The schema name is upper-cased before lookup, so 'mydb' and
 * 'MYDB' name the same schema.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.sql.Schema;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.virtualdb.JdbcConnection;

import java.util.HashMap;

/**
 * 执行JDBC SQL语句
 * 例如函数：JDBCEXECUTE('schame', 'sql', [intrans])
 * 第一个参数值为schema名字
 * 第二个参数值为JDBC的SQL语句
 * 第三参数为是否在当前事务内执行，默认为是，否则不使用当前连接执行
 * 
 */
public class FuncJdbcExecute extends Function {
    public FuncJdbcExecute() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new DefParam("schema", 12));
        defParams.add(new DefParam("sql", 12));
        defParams.add(new DefParam("intrans", 16));
    }

    protected Object calculate(HashMap arg) throws HgException {
        String schema = MapUtil.getString(arg, "schema", "").toUpperCase();
        String sql = MapUtil.getString(arg, "sql", "");
        // When intrans is omitted it counts as true, and the current connection is used. False
        // passes null instead.
        boolean inTrans = MapUtil.getBoolean(arg, "intrans", true);
        Schema sch = conn.getSchema(schema);
        if (sch.type.equals("JDBC")) {
            if(inTrans) {
                return ((JdbcConnection) sch).execute(conn, sql);
            } else {
                return ((JdbcConnection) sch).execute(null, sql);
            }
        } else {
            // A schema of any other type is rejected with the fjdbc message, which names the
            // upper-cased schema.
            throw new HgException(Messages.format("fjdbc", new String[]{schema}));
        }
    }
}
