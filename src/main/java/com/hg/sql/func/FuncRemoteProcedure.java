/*
 * Sends a procedure call to a remote source. The argument values are written as SQL text and
 * joined with commas, and JdbcConnection.callFunction runs them with the call's name; its reply
 * becomes the result.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.util.HgException;
import com.hg.virtualdb.JdbcConnection;

import java.util.HashMap;

/**
 * 远程过程调用: name is [schema.]procedure@source; the call with its arguments as SQL literals
 * is sent to the remote source.
 */
public class FuncRemoteProcedure extends Function {
    protected Object calculate(HashMap map) throws HgException {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) buf.append(",");
            // Argument values are keyed F0, F1 and so on in parameter order, so the call keeps the
            // order of the arguments.
            Object val = map.get("F" + i);
            if (val == null) {
                buf.append("NULL");
            } else if (val instanceof String) {
                buf.append(ArgSplitter.quote(val.toString()));
            } else {
                buf.append(val.toString());
            }
        }
        Object res = JdbcConnection.callFunction(conn, name, buf.toString());
        resDataType = res instanceof RowSet ? 9001 : 12;
        return res;
    }
}
