/*
 * Returns the remainder of n1 divided by n2 as a Long, computed in int arithmetic.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 取余数
 * 例如：MOD(n1, n2)
 * 
 */

public class FuncMod extends Function {
    public FuncMod() {
        minParam = 2;
        defParams.add(new DefParam("n1", -5));
        defParams.add(new DefParam("n2", -5));
    }

    protected Object calculate(HashMap arg) throws HgException {
        int n1 = MapUtil.getInt(arg, "n1", 0);
        int n2 = MapUtil.getInt(arg, "n2", 0);
        resDataType = -5;
        // Java's % keeps the sign of n1, so MOD(-7, 3) is -1. An n2 of 0 throws
        // ArithmeticException, including when n2 is missing and defaults to 0.
        return new Long(n1 % n2);
    }
}
