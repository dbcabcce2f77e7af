package com.hg.sql.func;

import com.hg.data.ValueList;
import com.hg.sql.DefParam;
import com.hg.sql.SqlMath;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 *   返回集合中列值的平均值
AVG([DISTINCT|ALL] ITEM) 
例:
SELECT avg(score) FROM ... WHERE ....
SELECT sno,AVG(*) FROM result GROUP BY sno

 */
public class FuncAvg extends AggregateFunction {
    /**
     * ITEM arrives as a ValueList holding every value in the group, not as a single value.
     */
    public FuncAvg() {
        this.minParam = 1;
        this.maxParam = 2;
        this.defParams.add(new DefParam("ITEM", 8));
    }

    protected Object calculate(HashMap params) throws HgException {
        ValueList list;
        Object rt = null;
        list = (ValueList)params.get("ITEM");
        // Sums the values by the list's type, starting from the first element so that no zero
        // seed is needed.
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                rt = list.getObj(0);
            } else {
                rt = SqlMath.add(rt, list.getObj(i), list.getType());
            }
        }
        if (list.size() > 0) {
            // Divides by the count as a string. For example, values 2, 4 and 9 give 15 / "3" = 5.
            rt = SqlMath.divide(rt, String.valueOf(list.size()));
            resDataType = 8;
        }
        else {
            result = new Long(Long.MAX_VALUE);
            resDataType = -5;
        }
        return rt;
    }
}
