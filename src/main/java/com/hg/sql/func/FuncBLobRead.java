/*
 * Reads a range of a binary large object named by its id and returns what BlobValue.readRange
 * produces.
 */
package com.hg.sql.func;

import com.hg.sql.BlobValue;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 读取指定大对象的值

例:BLOBREAD(id) 
     BLOBREAD(id, start, len)

 */
public class FuncBLobRead extends Function {
    /**
     * Accepts one to three arguments; when omitted, start defaults to 0 and len to -1, and both
     * are Long-typed parameters.
     */
    public FuncBLobRead() {
        this.minParam = 1;
        this.maxParam = 3;
        this.defParams.add(new DefParam("id", 12));
        this.defParams.add(new DefParam("start", -5));
        this.defParams.add(new DefParam("len", -5));
    }

    protected Object calculate(HashMap params) throws HgException {
        BlobValue lob = new BlobValue(MapUtil.getString(params, "id", ""));
        // The start and len values are passed straight to BlobValue.readRange.
        return lob.readRange(MapUtil.getLong(params, "start", 0), MapUtil.getLong(params, "len", -1));
    }
}
