/*
 * Parses a hexadecimal text into an integer and returns it as a BIGINT.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 16进制转换整数. 如: HEX_TO_INT('C') =12  
 * 函述原型: HEX_TO_INT(str)  
 * 参数说明:   
 *   str:16进制文本  
 * 返回值: 整数  
 */
public class FuncHexToInt extends Function {

    public FuncHexToInt() {
        minParam = 1;
        defParams.add(new DefParam("str", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        String str = MapUtil.getString(map, "str", "0");
        this.resDataType = Types.BIGINT;
        // The 0x prefix makes Integer.decode read the text as base 16, so 'C' gives 12 and 'ff'
        // gives 255. Text that is not valid hex makes decode throw NumberFormatException.
        return new Long(Integer.decode("0x" + str).intValue());
    }

}
