/*
 * Computes the natural (base e) logarithm as a Double. LOG(100) is about 4.605, not 2.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * 计算自然对数<br>
 * 例如：LOG(100)<br>
 * 
 */

public class FuncLog extends Function {
    public FuncLog() {
        minParam = 1;
        defParams.add(new DefParam("ITEM", 8));
    }

    protected Object calculate(HashMap arg) throws HgException {
        resDataType = 8;
        double ret = 0;
        double item = ValueConverter.toDouble(arg.get("ITEM"));
        // Math.log returns -Infinity for 0 and NaN for negative input.
        ret = Math.log(item);
        return new Double(ret);
    }
}
