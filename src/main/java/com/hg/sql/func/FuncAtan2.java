/*
 * Computes the angle from two numeric arguments with Math.atan2 and returns it in radians as a
 * Double with result type 8.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * 返回弧度数的反正切
 */
public class FuncAtan2 extends Function {
    public FuncAtan2() {
        this.minParam = 2;
        this.maxParam = 2;
        this.defParams.add(new DefParam("ITEM1", 8));
        this.defParams.add(new DefParam("ITEM2", 8));
    }

    protected Object calculate(HashMap params) throws HgException {
        double d1 = 0.0;
        double d2 = 0.0;
        resDataType = 8;
        d1 = ValueConverter.toDouble(params.get("ITEM1"));
        d2 = ValueConverter.toDouble(params.get("ITEM2"));
        // ITEM1 is the y coordinate and ITEM2 the x coordinate; the result lies in -π..π, e.g. (1,
        // -1) gives about 2.356.
        d1 = Math.atan2(d1, d2);
        return new Double(d1);
    }
}
