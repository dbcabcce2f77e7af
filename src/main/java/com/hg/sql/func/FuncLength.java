/*
 * Returns the number of UTF-16 chars in the argument's text form, as a Long.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * 取得字符串的字符长度<br>
 * 例如：LENGTH('字符串')<br>
 * 
 */

public class FuncLength extends Function {
    public FuncLength() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("ITEM", 12));
    }

    protected Object calculate(HashMap arg) throws HgException {
        resDataType = -5;
        // Because chars are counted, a character outside the Basic Multilingual Plane counts as 2.
        return new Long(ValueConverter.toStr(arg.get("ITEM")).length());
    }
}
