/*
 * Implements the SQL DEGREES function: the constructor declares exactly one DOUBLE parameter, and
 * calculate reads it from the argument map and converts radians to degrees.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 由弧度角进行转换角度.  
 * 函数原型: degrees(d)  
 * 参数说明:   
 * d:弧度角  
 * 返回值: 浮点数  
 */
public class FuncDegrees extends Function {

    public FuncDegrees() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("d", Types.DOUBLE));
    }

    protected Object calculate(HashMap map) throws HgException {
        double x = MapUtil.getDouble(map, "d", 0.0);
        this.resDataType = Types.DOUBLE;
        // Multiplies by 180/PI, so for example pi/2 gives 90.0 and pi gives 180.0.
        return new Double(x * 180.0 / Math.PI);
    }
}
