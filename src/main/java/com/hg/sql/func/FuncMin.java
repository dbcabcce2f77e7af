/*
 * Aggregate that returns the smallest value in the ITEM list, comparing with SqlMath by the list's
 * own type.
 */
package com.hg.sql.func;

import com.hg.data.ValueList;
import com.hg.sql.DefParam;
import com.hg.sql.SqlMath;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * 取出集合中的最小值，按集合的数据类型比较
 * 例如：MIN(column)
 * 
 */

public class FuncMin extends AggregateFunction {
    public FuncMin() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("ITEM", 8));
    }

    protected Object calculate(HashMap arg) throws HgException {
        // 注意在集合中的值可能为null
        Object rMin = "";
        ValueList items = (ValueList) arg.get("ITEM");
        // An empty list returns an empty string, still typed with the list's type.
        if (items.size() > 0) {
            rMin = items.getObj(0);
            for (int i = 1; i < items.size(); i++) {
                // Only a strictly smaller value replaces the current one, so ties keep the
                // earliest value. For example, 4, 2, 2, 9 keeps the first 2.
                if (SqlMath.compare(rMin, items.getObj(i), items.getType()) > 0) {
                    rMin = items.getObj(i);
                }
            }
        }
        resDataType = items.getType();
        return rMin;
    }
}
