/*
 * Cuts a text large object named by its id to the given length and returns an empty string with
 * result type 12.
 */
package com.hg.sql.func;

import com.hg.sql.ClobValue;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 截取指定大对象

例:CLOBTRUNCATE(id, len)

 */
public class FuncCLobTruncate extends Function {
    public FuncCLobTruncate() {
        this.minParam = 2;
        this.maxParam = 2;
        this.defParams.add(new DefParam("id", 12));
        this.defParams.add(new DefParam("length", -5));
    }

    protected Object calculate(HashMap params) throws HgException {
        ClobValue lob = new ClobValue(MapUtil.getString(params, "id", ""));
        // The length defaults to -1 only if the map lacks it, although both arguments are required
        // by the parameter count.
        lob.truncate(MapUtil.getLong(params, "length", -1));
        resDataType = 12;
        return "";
    }
}
