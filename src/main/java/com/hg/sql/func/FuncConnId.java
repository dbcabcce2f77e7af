package com.hg.sql.func;

import com.hg.util.HgException;

import java.util.HashMap;

/**
 * CONNID(): the id of the current connection, as SYS.V_CONNECTION lists it.
 */
public class FuncConnId extends Function {
    public FuncConnId() {
        // Takes no arguments.
        maxParam = 0;
    }

    protected Object calculate(HashMap map) throws HgException {
        // 12 is java.sql.Types.VARCHAR.
        resDataType = 12;
        return conn.connId;
    }
}
