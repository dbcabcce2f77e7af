/*
 * Returns the character code of the first character of its string argument as a Long, or 0 for an
 * empty string.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 返回字符首字符的ASCII值
 */
public class FuncAscii extends Function {
    public FuncAscii() {
        this.minParam = 1;
        this.maxParam = 1;
        this.defParams.add(new DefParam("CHAR", 12));
    }

    protected Object calculate(HashMap params) throws HgException {
        resDataType = -5;
        String value = MapUtil.getString(params, "CHAR", "");
        if (value.length() > 0) {
            if (value.length() > 1) {
                value = value.substring(0, 1);
            }
            // For a one-character string, String.hashCode equals that character's UTF-16 code, so
            // "Abc" is cut to "A" and gives 65.
            return new Long(value.hashCode());
        }
        else {
            return new Long(0);
        }
    }
}
