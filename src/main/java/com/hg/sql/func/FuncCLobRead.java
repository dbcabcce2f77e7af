/*
 * Reads a range of a text large object named by its id and returns what ClobValue.readRange
 * produces.
 */
package com.hg.sql.func;

import com.hg.sql.ClobValue;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 读取指定大对象的值

例:CLOBREAD(id) 
     CLOBREAD(id, start, len)

 */
public class FuncCLobRead extends Function {
    /**
     * Accepts one to three arguments; when omitted, start defaults to 0 and len to -1, and both
     * are Long-typed parameters.
     */
    public FuncCLobRead() {
        this.minParam = 1;
        this.maxParam = 3;
        this.defParams.add(new DefParam("id", 12));
        this.defParams.add(new DefParam("start", -5));
        this.defParams.add(new DefParam("len", -5));
    }

    protected Object calculate(HashMap params) throws HgException {
        ClobValue lob = new ClobValue(MapUtil.getString(params, "id", ""));
        // The start and len values are passed straight to ClobValue.readRange.
        return lob.readRange(MapUtil.getLong(params, "start", 0), MapUtil.getLong(params, "len", -1));
    }
}
