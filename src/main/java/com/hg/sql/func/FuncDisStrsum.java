/*
 * Aggregate that concatenates the distinct values of a string expression, in the order they are
 * first seen, with an optional separator. calculate receives each argument as a ValueList of
 * per-row values, drops duplicates by comparing their String.valueOf forms, then joins what is
 * left.
 */
package com.hg.sql.func;

import com.hg.data.ValueList;
import com.hg.sql.DefParam;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.HashMap;

/**
 * 连接不重复的字符串.  
 * 函述原型: DIS_STRSUM(e,sep)  
 * 参数说明: e:表达式   
 *   sep:每个字串之间的分隔符.  可省略.  
 * 返回值: 文本  
 */
public class FuncDisStrsum extends AggregateFunction {

    public FuncDisStrsum() {
        minParam = 1;
        maxParam = 3;
        defParams.add(new DefParam("str", Types.VARCHAR));
        defParams.add(new DefParam("sep", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        StringBuffer sb = new StringBuffer();
        ValueList str = (ValueList)map.get("str");
        ValueList sep = (ValueList)map.get("sep");
        ValueList temp = new ValueList();
        // The duplicate check scans every value kept so far, so the cost grows with the square of
        // the row count. The values 'a','b','a' keep 'a','b'. Because String.valueOf forms are
        // compared, the number 1 and the text '1' count as the same value.
        for (int i = 0; i < str.size(); i++) {
            boolean found = false;
            for (int j = 0; j < temp.size(); j++) {
                if (String.valueOf(str.getObj(i)).equals(String.valueOf(temp.getObj(j)))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                temp.addObj(str.getObj(i));
            }
        }
        for (int i = 0; i < temp.size(); i++) {
            // Without a sep argument the values are joined with nothing between them. The
            // separator is taken from the sep list at the same index as the value.
            if (sep != null && i > 0) {
                sb.append(sep.getObj(i));
            }
            sb.append(temp.getObj(i));
        }
        this.resDataType = Types.VARCHAR;
        return sb.toString();
    }

}
