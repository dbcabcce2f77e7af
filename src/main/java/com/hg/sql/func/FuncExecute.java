/*
 * Runs a SQL text on the current connection and returns what the connection holds as its result.
 * The result type comes from the connection's result code.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 执行一段SQL语句.  
 * 
 * 函数原型: EXECUTE(sql[,throw])  
 * 参数说明: sql:SQL语句文本   
 *   throw:否当出现意外抛出异常.  
 * 返回值: 执行结果  
 */
public class FuncExecute extends Function {

    public FuncExecute() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("SQL", Types.VARCHAR));
        defParams.add(new DefParam("THROW", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        try {
            conn.executeStatement((String)map.get("SQL"), blkExp);
            // The result type and value are read from the connection right after the statement
            // runs, so they belong to this statement.
            this.resDataType = conn.resultCode;
            //一个结果集就行.
            return conn.result;
        } catch (Exception e) {
            // Errors are rethrown only when THROW reads as true. Otherwise the stack trace is
            // logged and the function yields an empty string.
            if (MapUtil.getBoolean(map, "THROW", false)) {
                throw new HgException(e);
            }
            Log.error(HgException.getStackTraceMsg(e));
            return "";
        }
    }

}
