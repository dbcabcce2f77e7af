/*
 * Finds the 1-based position of the nth occurrence of a search string, starting from an optional
 * 1-based position. It returns 0 when there are fewer occurrences than nth. The position is
 * returned as text.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 指定的字符串在字符串中第n次出现的位置  
 * 函述原型: INSTR(str,cstr[,start[,nth]])  
 * 参数说明:   
 *  str:原串  
 *  cstr:搜索的字符串  
 *  start:开始搜索的位置  
 *  nth:第几次出现  
 * 返回值: 整数  
 */
public class FuncInstr extends Function {

    public FuncInstr() {
        minParam = 2;
        maxParam = 4;
        defParams.add(new DefParam("str", Types.VARCHAR));
        defParams.add(new DefParam("cstr", Types.VARCHAR));
        defParams.add(new DefParam("start", Types.BIGINT));
        defParams.add(new DefParam("nth", Types.BIGINT));
    }

    protected Object calculate(HashMap map) throws HgException {
        String str = (String)MapUtil.getString(map, "str", "");
        String cstr = (String)MapUtil.getString(map, "cstr", "");
        int start = MapUtil.getInt(map, "start", 1);
        // Converts the 1-based start to the 0-based index that indexOf expects.
        start--;
        int nth = MapUtil.getInt(map, "nth", 1);
        this.resDataType = Types.BIGINT;
        int firstIndex;
        int i = 0;
        // Each pass searches from just after the previous hit, and start holds that hit's 1-based
        // position. A miss makes indexOf return -1, so start becomes 0 and the loop stops early.
        // For example, INSTR('abab','b',1,2) finds index 1 and then index 3, giving 4.
        for (i = 0; i < nth; i++) {
            firstIndex = str.indexOf(cstr, start);
            start = firstIndex + 1;
            if (start == 0) {
                break;
            }
        }
        // A match counts only when the loop ran all nth passes. A break leaves i below nth and
        // gives 0.
        if (i == nth && start >= 0) {
            return String.valueOf(start);
        } else {
            return "0";
        }
    }

}
