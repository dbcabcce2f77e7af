/*
 * Computes the arc tangent of one numeric argument, in radians, and returns it as a Double with
 * result type 8.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * 返回弧度数的反正切
 */
public class FuncAtan extends Function {
    public FuncAtan() {
        this.minParam = 1;
        this.maxParam = 1;
        this.defParams.add(new DefParam("ITEM", 8));
    }

    protected Object calculate(HashMap params) throws HgException {
        double d = 0.0;
        resDataType = 8;
        d = ValueConverter.toDouble(params.get("ITEM"));
        // Any finite input is accepted; the result lies between -π/2 and π/2, e.g. 1.0 gives about
        // 0.785.
        d = Math.atan(d);
        return new Double(d);
    }
}
