/*
 * Writes a string into an existing text large object named by its id, at an optional offset, and
 * returns an empty string with result type 12.
 */
package com.hg.sql.func;

import com.hg.sql.ClobValue;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 向以某个对象添加数据

例:CLOBAPPEND(id, value) 
     CLOBAPPEND(id, value, offset)

 */
public class FuncCLobAppend extends Function {
    public FuncCLobAppend() {
        this.minParam = 2;
        this.maxParam = 3;
        this.defParams.add(new DefParam("id", 12));
        this.defParams.add(new DefParam("value", 12));
        this.defParams.add(new DefParam("offset", -5));
    }

    protected Object calculate(HashMap params) throws HgException {
        ClobValue lob = new ClobValue(MapUtil.getString(params, "id", ""));
        // The offset defaults to -1 when omitted and is passed unchanged to ClobValue.writeAt,
        // which decides how that value is placed; the value defaults to an empty string.
        lob.writeAt(MapUtil.getString(params, "value", ""), MapUtil.getLong(params, "offset", -1));
        resDataType = 12;
        return "";
    }
}
