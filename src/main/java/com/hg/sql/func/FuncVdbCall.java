/*
 * Forwards the call to the function of the same name through JdbcConnection, passing all arguments
 * as one comma-joined string. With no declared parameters, Function.eval stores every argument
 * under F0, F1 and so on.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.util.HgException;
import com.hg.virtualdb.JdbcConnection;

import java.util.HashMap;

public class FuncVdbCall extends Function {
    protected Object calculate(HashMap map) throws HgException {
        int n = map.size();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (i > 0) buf.append(",");
            // Relies on the map keys being exactly F0 to F(n-1).
            Object val = map.get("F" + i);
            if (val instanceof String) {
                buf.append(ArgSplitter.quote(val.toString()));
            } else {
                buf.append(val.toString());
            }
        }
        Object res = JdbcConnection.callFunction(conn, name, buf.toString());
        // A RowSet result is typed 9001; any other result is typed 12.
        if (res instanceof RowSet) {
            resDataType = 9001;
        } else {
            resDataType = 12;
        }
        return res;
    }
}
