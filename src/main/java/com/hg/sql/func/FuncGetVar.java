/*
 * Looks up a named variable and returns it, or the default text when it is absent. With a
 * connection present, the value comes from the connection's statementCache map. Without a
 * connection, it comes from SqlConnection's thread variables. The result type follows the value
 * that was found.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlMath;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * 从连接或线程中获取变量.  
 * 函述原型: GET_VAR(name[,def])  
 * 参数说明:   
 * name:变量名  
 * def:缺省值  
 */
public class FuncGetVar extends Function {

    public FuncGetVar() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("name", Types.VARCHAR));
        defParams.add(new DefParam("def", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        String varName = (String)MapUtil.getString(map, "name", "");
        String varDefValue = (String)MapUtil.getString(map, "def", "");
        Object value = null;
        if (this.conn != null) {
            value = MapUtil.getValue((Map)this.conn.statementCache, varName, (Object)null);
        } else {
            value = SqlConnection.getThreadVar(varName);
        }
        // A missing variable gives the def argument, which itself defaults to the empty string.
        if (value == null) {
            value = varDefValue;
        }
        // The type is computed from the actual value, so a variable that is not text keeps its own
        // type.
        this.resDataType = SqlMath.typeOf(value);
        return value;
    }

}
