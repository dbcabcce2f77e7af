/*
 * Pads a string on the left to length n by delegating to StringUtil.leftPad.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * 左边填充字符.
 * 例如：LPAD('字符串str', 填充的长度n, '用于填充的字符串str1') 。
 * 
 */
public class FuncLpad extends Function {
    public FuncLpad() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new DefParam("str", 12));
        defParams.add(new DefParam("n", -5));
        defParams.add(new DefParam("str1", 12));
    }

    protected Object calculate(HashMap arg) throws HgException {
        String str = MapUtil.getString(arg, "str", "");
        // When the third argument is omitted, the pad text is a single space. A missing n becomes
        // 0.
        String str1 = MapUtil.getString(arg, "str1", " ");
        int n = MapUtil.getInt(arg, "n", 0);
        resDataType = 12;
        return StringUtil.leftPad(str, n, str1);
    }
}
