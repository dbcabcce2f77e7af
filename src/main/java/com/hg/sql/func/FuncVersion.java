/*
 * Zero-argument function returning the fixed version text, typed 12.
 */
package com.hg.sql.func;

import com.hg.util.HgException;

import java.util.HashMap;

public class FuncVersion extends Function {
    public FuncVersion() {
        maxParam = 0;
    }

    protected Object calculate(HashMap map) throws HgException {
        resDataType = 12;
        return "9.2.9";
    }
}
