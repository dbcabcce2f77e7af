/*
 * Returns the first count characters of a string as text.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 取左边字符串<br>
 * 例如函数：LEFT('01234', 2)<br>
 * 上例中，第一个参数值为字符串"01234"，第二个参数值为2 则该语句含义为取"01234"左边的2个字符,返回"01"<br>
 * 
 */

public class FuncLeft extends Function {
    public FuncLeft() {
        minParam = 2;
        maxParam = 2;
        defParams.add(new DefParam("str", 12));
        defParams.add(new DefParam("count", -5));
    }

    protected Object calculate(HashMap arg) throws HgException {
        String str = MapUtil.getString(arg, "str", "");
        // A missing count becomes -1. That value, and any zero or negative count, returns an empty
        // string.
        int count = MapUtil.getInt(arg, "count", -1);
        resDataType = 12;
        if (count > 0) {
            // The test means length >= count, so substring never runs past the end. LEFT('ab', 5)
            // returns "ab" unchanged, and LEFT('01234', 2) returns "01".
            if (str.length() > count - 1)
                str = str.substring(0, count);
            return str;
        } else {
            return "";
        }
    }
}
