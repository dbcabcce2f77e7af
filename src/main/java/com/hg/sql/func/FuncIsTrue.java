/*
 * Evaluates a condition text and returns its outcome as a BOOLEAN. The condition is given the
 * function's current data and data style, so it is evaluated against the same data the function
 * received.
 */
package com.hg.sql.func;

import com.hg.sql.ArgSplitter;
import com.hg.sql.Condition;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 测试条件的返回值.  
 * 函数原型: IS_TRUE(str)  
 * 参数说明:   
 *   str:条件  
 * 返回值: 逻辑值  
 */
public class FuncIsTrue extends Function {

    public FuncIsTrue() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("str", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        this.resDataType = Types.BOOLEAN;
        // A missing str defaults to '1=1'. If the text holds several statements, only the first
        // becomes the condition.
        Condition cond = new Condition(blkExp,
                ArgSplitter.splitStatements(MapUtil.getString(map, "str", "1=1"))[0]);
        cond.mode = dataStyle;
        cond.row = data;
        return new Boolean(cond.evaluate(conn));
    }

}
