/*
 * Fetches metadata of a given kind from a JDBC-type schema through the current connection, and
 * returns whatever JdbcConnection.getMetaData produces.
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
 * 获取JDBC的元数据信息<br>
 * 例如函数：JDBCMATEDATA('schame', 'TABLE')<br>
 * 第一个参数值为schema名字<br>
 * 第二个参数值为获取的元数据类型<br>
 *
 */
@SuppressWarnings("unchecked")
public class FuncJdbcMateData extends Function {
    public FuncJdbcMateData() {
        minParam = 2;
        maxParam = 2;
        defParams.add(new DefParam("schema", 12));
        defParams.add(new DefParam("type", 12));
    }

    protected Object calculate(HashMap arg) throws HgException {
        String schema = MapUtil.getString(arg, "schema", "").toUpperCase();
        // Both the schema name and the kind are upper-cased, so 'table' and 'TABLE' ask for the
        // same metadata.
        String type = MapUtil.getString(arg, "type", "").toUpperCase();
        Schema sch = conn.getSchema(schema);
        if (sch.type.equals("JDBC")) {
            return ((JdbcConnection) sch).getMetaData(conn, type);
        } else {
            // A schema of any other type is rejected with the fjdbc message.
            throw new HgException(Messages.format("fjdbc", new String[]{schema}));
        }
    }
}
