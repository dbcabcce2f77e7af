/*
 * Returns the absolute value of its one argument, picking long or double arithmetic from the
 * argument expression's maxLength.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * 返回值的绝对值
 */
public class FuncAbs extends Function {
    public FuncAbs() {
        this.minParam = 1;
        this.maxParam = 1;
        this.defParams.add(new DefParam("d", 8));
    }

    protected Object calculate(HashMap params) throws HgException {
        double d = 0.0;
        SqlExpression exp = (SqlExpression)this.params.get(0);
        // The result type copies the argument's maxLength, and only the value -5 takes the long
        // path; for example -7 gives a Long 7, while -2.5 on any other type gives a Double 2.5.
        resDataType = exp.maxLength;
        if (exp.maxLength == -5) {
            long lo = ValueConverter.toLong(params.get("d"));
            return new Long(Math.abs(lo));
        }

        d = ValueConverter.toDouble(params.get("d"));
        return new Double(Math.abs(d));
    }
}
