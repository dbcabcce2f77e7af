/*
 * Evaluates an aggregate function, calling calculate once. When no data is attached, the first
 * argument is executed and must yield a RowSet, which becomes the target of the remaining
 * arguments; their results are stored under the declared parameter names.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.sql.DefParam;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.HashMap;

public class AggregateFunction extends Function {
    public void eval(SqlConnection conn) throws HgException{
        this.conn = conn;
        SqlExpression param;
        int ib = 0;
        // without data, the first parameter must supply the row set
        if (data == null) {
            if (params.size() == 0) {
                throw new HgException(Messages.formatMessage("grpfunc.1", new String[]{name}));
            }
            param = (SqlExpression)params.get(0);
            param.maxLength = 9001;
            param.execute(conn);
            data = param.result;
            if (data == null || !(data instanceof RowSet)) {
                throw new HgException(Messages.formatMessage("grpfunc.1", new String[]{name}));
            }
            dataStyle = 2;
            // Skips the row-set argument below, so with arguments (rs, x) and one declared
            // parameter, x is stored under that parameter's name.
            ib = 1;
        }
        HashMap row = new HashMap();
        for (int i = ib; i < params.size(); i ++) {
            param = (SqlExpression)params.get(i);
            param.target = data;
            param.precedence = dataStyle;
            param.execute(conn);
            // Arguments beyond the declared parameters are dropped here, not stored under F-keys
            // as Function.eval does.
            if (i - ib < defParams.size()) row.put(((DefParam)defParams.get(i - ib)).name, param.result);
        }
        resDataStyle = 3;
        result = calculate(row);
    }
}
