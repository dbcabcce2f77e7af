/*
 * Works like a CASE expression. Arguments at even positions are condition texts, and the argument
 * after each one holds the value to return. Each condition string is parsed into a Condition,
 * bound to the current row and evaluated in order, and the first true one decides the result. With
 * an odd argument count the last argument is the default; otherwise the default is an empty
 * string.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.sql.Condition;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 条件表达式
 */
public class FuncCase extends Function {
    /**
     * Only a minimum of two arguments is set, so any longer list is accepted.
     */
    public FuncCase() {
        this.minParam = 2;
    }

    protected Object calculate(HashMap params) throws HgException {
        String def = "";
        Object result = null;
        ArrayList temp = new ArrayList();
        int size = this.params.size();
        // With an odd count, e.g. five arguments F0..F4, F4 becomes the default and only F0..F3
        // form the two pairs; resDataType starts from the default's expression.
        if (this.params.size() % 2 == 1) {
            resDataType = ( (SqlExpression)this.params.get(this.params.size() -
                1)).maxLength;
            def = MapUtil.getString(params, new StringBuffer("F").append(this.params.size() -
                1).toString(), "");
            size = this.params.size() - 1;
        }
        for (int i = 0; i < size; i++, i++) {
            SqlExpression exp = (SqlExpression)this.params.get(i);
            String cond = MapUtil.getString(params,
                                            new StringBuffer("F").append(i).
                toString(), "");
            // Only the first statement produced by ArgSplitter.splitStatements is kept as the
            // condition.
            Condition temp_cond = new Condition(this.blkExp, ArgSplitter.splitStatements(cond)[0]);
            temp.add(temp_cond);
        }

        for (int i = 0; i < temp.size(); i++) {
            Condition cd = (Condition)temp.get(i);
            // When dataStyle is 2 the data is a RowSet and each condition sees the row at
            // rowIndex; otherwise data itself is used as the row.
            if (dataStyle == 2) {
                cd.row = ( (RowSet)data).get(rowIndex);
            }
            else {
                cd.row = data;
            }
            if (cd.evaluate(conn)) {
                // The value for pair i sits at argument i * 2 + 1, so the second condition (i = 1)
                // returns F3, and the result type follows that value's expression.
                resDataType = ( (SqlExpression)this.params.get(i * 2 + 1)).
                    maxLength;
                return (MapUtil.getValue( (Map)params,
                                         new StringBuffer("F").append(i * 2 + 1).toString(),
                                         ""));
            }
        }
        return def;
    }

}
