/*
 * Compares the first argument with each search value in turn and returns the argument paired with
 * the first match. An even argument count makes the last argument the default.
 */
package com.hg.sql.func;

import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class FuncDecode extends Function{

    public FuncDecode() {
        minParam = 2;
    }


    protected Object calculate(HashMap row) throws HgException{
        String cond = "";
        int end = params.size();
        // Example: four arguments F0 to F3 make F3 the default and leave F1 as the only search
        // value, with F2 its result.
        if (params.size() % 2 == 0){
            SqlExpression e = (SqlExpression)params.get(params.size() - 1);
            resDataType = e.maxLength;
            cond = MapUtil.getString(row,"F" + (params.size() - 1),"");
            end = params.size() - 1;
        }

        String v0 = MapUtil.getString(row, "F0", "");
        double d0 = 0;
        // If F0 is numeric, a search value may also match through StringUtil.equalsNumber; plain
        // string equality is always tried too.
        boolean dflg = StringUtil.isNumeric(v0);
        if (dflg){
            d0 = Double.parseDouble(v0);
        }
        // i steps by two over the search values; the result is the argument right after the match.
        for (int i = 1;i < end;i++,i++){
            String v = MapUtil.getString(row, "F" + i, "");
            if ( (dflg && StringUtil.equalsNumber(d0, v)) || (v0.equals(v))){
                SqlExpression e = (SqlExpression)params.get(i + 1);
                resDataType = e.maxLength;
                return MapUtil.getValue((Map) row,"F" + (i + 1),(Object) "");
            }
        }

        // With no match the default is returned, or an empty string when the argument count is
        // odd.
        return cond;
    }
}
