/*
 * Computes e raised to the power of the single numeric argument and returns it as a DOUBLE.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * 求指数.  
 * 函述原型: exp(a)  
 * 参数说明: a:数	  
 * 返回值: 浮点数  
 */
public class FuncExp extends Function {

    public FuncExp() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("ITEM", Types.DOUBLE));
    }

    protected Object calculate(HashMap map) throws HgException {
        double item = 0.0;
        this.resDataType = Types.DOUBLE;
        item = ValueConverter.toDouble(map.get("ITEM"));
        double num = Math.exp(item);
        return new Double(num);
    }

}
