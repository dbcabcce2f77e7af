/*
 * Formats an integer as upper-case hexadecimal text with a 0x prefix.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 整数转换16进制. 如: INT_TO_HEX(12) ='0xC'  
 * 函数原型: INT_TO_HEX(str)  
 * 参数说明:   
 *   str:整数文本  
 * 返回值: 文本  
 */
public class FuncIntToHex extends Function {

    public FuncIntToHex() {
        minParam = 1;
        defParams.add(new DefParam("str", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        int str = MapUtil.getInt(map, "str", 0);
        this.resDataType = Types.VARCHAR;
        // Integer.toHexString works on the 32-bit two's complement form, so 12 gives '0xC' and -1
        // gives '0xFFFFFFFF'.
        return "0x" + Integer.toHexString(str).toUpperCase();
    }

}
