/*
 * Wraps the text large object for the given id and returns its length as a Long.
 */
package com.hg.sql.func;

import com.hg.sql.ClobValue;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 返回CLOB的长度


例:CLOBLength('')
     CLOBLength(blobcol)

 */
public class FuncCLobLength extends Function {
    public FuncCLobLength() {
        this.minParam = 1;
        this.maxParam = 1;
        this.defParams.add(new DefParam("id", 12));
    }

    /**
     * The id defaults to an empty string when the argument is absent, and the Long comes straight
     * from ClobValue.length.
     */
    protected Object calculate(HashMap params) throws HgException {
        ClobValue lob = new ClobValue(MapUtil.getString(params, "id", ""));
        return new Long(lob.length());
    }
}
