/*
 * Returns the number of bytes in the argument's text form, as a Long.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * 取得字符串的字节长度，对于国际化开发尤其有用
 * 字节数按平台默认字符集计算。
 * 例如：LENGTHB('字符串')
 * 
 */

public class FuncLengthB extends Function {
    public FuncLengthB() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("ITEM", 12));
    }

    protected Object calculate(HashMap arg) throws HgException {
        resDataType = -5;
        // getBytes uses the platform default charset. '字符串' therefore gives 9 under UTF-8 but 6
        // under GBK.
        return new Long(ValueConverter.toStr(arg.get("ITEM")).getBytes().length);
    }
}
