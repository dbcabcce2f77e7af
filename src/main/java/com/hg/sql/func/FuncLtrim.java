/*
 * Removes the left-side padding of a string by delegating to StringUtil.trimLeft, and returns the
 * result as text.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * 去除字符串左边的空格<br>
 * 例如：LTRIM('  abc  ')<br>
 * 
 */

public class FuncLtrim extends Function {
    public FuncLtrim() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("str", 12));
    }

    @SuppressWarnings("unchecked")
    public Object calculate(HashMap arg) throws HgException {
        // A missing argument is treated as an empty string before trimming.
        String str = MapUtil.getString(arg, "str", "");
        resDataType = 12;
        return StringUtil.trimLeft(str);
    }
}
