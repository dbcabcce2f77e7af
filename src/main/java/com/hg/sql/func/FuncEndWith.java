/*
 * Tests whether the first string ends with the second and returns a BOOLEAN.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 判断指定是否以指定串结尾.  
 * 
 * 函数原型: ENDWITH(str,cstr)  
 * 参数说明: str:原串   
 *   cstr:指定的串  
 * 返回值: 假或真  
 */
public class FuncEndWith extends Function {

    public FuncEndWith() {
        minParam = 2;
        maxParam = 2;
        defParams.add(new DefParam("str", Types.VARCHAR));
        defParams.add(new DefParam("cstr", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        String str = (String)MapUtil.getString(map, "str", "");
        // Both values fall back to the empty string. Every string ends with the empty string, so
        // ENDWITH('abc','') is true.
        String cstr = (String)MapUtil.getString(map, "cstr", "");
        this.resDataType = Types.BOOLEAN;
        return new Boolean(str.endsWith(cstr));
    }

}
