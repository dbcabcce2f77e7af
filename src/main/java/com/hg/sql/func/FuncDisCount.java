/*
 * Aggregate that counts the distinct combinations of its expressions over a row set. eval replaces
 * the normal argument path. When no data has been supplied, the first parameter is evaluated and
 * must yield a RowSet, which becomes the data. The remaining parameters are joined into a select
 * list, projected from that data and de-duplicated, and the row count is the result.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.sql.QueryExecutor;
import com.hg.sql.SelectColumns;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.sql.Types;

/**
 * 计数器函数.  
 * 函述原型: DIS_COUNT([conditions],e...)  
 * 参数说明: e:表达式   
 *   conditions:条件  
 * 返回值: 长整型  
 */
public class FuncDisCount extends AggregateFunction {

    public FuncDisCount() {
        minParam = 1;
        //first parameter must be conditions.
        defParams.add(new DefParam("ITEM", Types.DOUBLE));
    }

    /**
     * The connection is stored first because QueryExecutor.project below receives this.conn.
     */
    public void eval(SqlConnection conn) throws HgException {
        this.conn = conn;
        int startParamIndex = 0;
        // When data is null, the first parameter must itself produce the row set, and counting
        // starts at the second parameter. A null or non-RowSet value, or no parameters at all,
        // raises grpfunc.1.
        if (data == null) {
            if (params.size() != 0) {
                SqlExpression pexp = (SqlExpression)params.get(0);
                pexp.maxLength = 9001;
                pexp.execute(conn);
                data = pexp.result;
                if (data == null || !(data instanceof RowSet)) {
                    throw new HgException(Messages.formatMessage("grpfunc.1", new String[] {this.name}));
                }
                // dataStyle 2 and startParamIndex 1 record that the data came from the first
                // parameter, which is then skipped when the select list is built.
                this.dataStyle = 2;
                startParamIndex = 1;
            } else {
                throw new HgException(Messages.formatMessage("grpfunc.1", new String[] {this.name}));
            }
        }
        // The SQL texts of the parameters are joined with commas, so parameters a and b give
        // 'a,b'. SelectColumns then parses this against the block expression blkExp.
        StringBuffer fields = new StringBuffer();
        for (int i = startParamIndex; i < params.size(); i++) {
            if (i > startParamIndex) {
                fields.append(",");
            }
            fields.append(((SqlExpression)params.get(i)).getSql());
        }
        if (fields.length() > 0) {
            SelectColumns sc = new SelectColumns(blkExp, fields.toString());
            sc.prepare();
            RowSet grpedRS = QueryExecutor.project(this.conn, (RowSet)data, sc);
            QueryExecutor.distinct(grpedRS);
            this.result = new Long(grpedRS.size());
        } else {
            this.result = new Long(1);
        }
        this.resDataType = Types.BIGINT;
    }

}
