/*
 * Rounds a number down to an integer and returns it as a BIGINT.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * 对一个小数点截断. 如: FLOOR(10.7) = 10  
 * 函数原型: FLOOR(a)  
 * 参数说明: a:数	  
 * 返回值: 整数  
 */
public class FuncFloor extends Function {

    public FuncFloor() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("ITEM", Types.DOUBLE));
    }

    protected Object calculate(HashMap map) throws HgException {
        double item = 0.0;
        this.resDataType = Types.BIGINT;
        item = ValueConverter.toDouble(map.get("ITEM"));
        // Math.floor rounds toward negative infinity, so 10.7 gives 10 but -10.7 gives -11. The
        // cast to long then drops the fractional .0.
        long num = (long)Math.floor(item);
        return new Long(num);
    }
}
