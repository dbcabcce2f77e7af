/*
 * Zero-argument function returning a newly generated UUID string from StringUtil, with result type
 * 12.
 */
package com.hg.sql.func;

import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.util.HashMap;

public class FuncUUID extends Function {
    public FuncUUID() {
        maxParam = 0;
    }

    protected Object calculate(HashMap map) throws HgException {
        resDataType = 12;
        return StringUtil.generateUuid();
    }
}
