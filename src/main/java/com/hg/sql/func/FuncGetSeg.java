/*
 * Returns the n-th piece of a string split by a separator, counting from 1. The separator defaults
 * to a comma.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 取指定的第n段.  
 * 
 * 函数原型: GET_SEG(str,n[,sep])  
 * 参数说明: str:要处理的串   
 *   n:表示第几段   
 *   sep:分隔符,可以不写.  
 * 返回值: 文本  
 */
public class FuncGetSeg extends Function {

    public FuncGetSeg() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new DefParam("str", Types.VARCHAR));
        defParams.add(new DefParam("n", Types.BIGINT));
        defParams.add(new DefParam("sep", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        String str = (String)MapUtil.getString(map, "str", "");
        String sep = (String)MapUtil.getString(map, "sep", ",");
        int n = MapUtil.getInt(map, "n", 1);
        // Converts the 1-based position to an array index. An n of 0 or less becomes negative and
        // returns an empty string.
        n--;
        if (n < 0) {
            return "";
        }
        String[] names = StringUtil.split(str, sep);
        this.resDataType = Types.VARCHAR;
        // Positions past the end also give an empty string: GET_SEG('a,b,c',2) returns 'b' and
        // GET_SEG('a,b,c',5) returns ''.
        if (names.length > n) {
            return names[n];
        }
        return "";
    }

}
