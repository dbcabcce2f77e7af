package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.sql.Types;

/**
 * 计数函数，用法：<br>
 * <code>SELECT count(*) from tab</code> 行数<br>
 * <code>SELECT count(col) from tab</code> col非空的行数（NULL以空字符串保存）
 */
public class FuncCount extends AggregateFunction {
	public FuncCount() {
		minParam = 0;
		maxParam = 2;

		defParams.add(new DefParam("ITEM", Types.VARCHAR));
	}

	public void eval(SqlConnection conn) throws HgException {
		this.conn = conn;
		// ib is the index of the counted expression: 0 when data was given, 1 when the first
		// parameter supplied the rows.
		int ib = 0;
		// without data, the first parameter must supply the row set
		if (data == null) {
			if (params.size() == 0) {
				throw new HgException(Messages.formatMessage("grpfunc.1", new String[]{name}));
			}
			SqlExpression pexp = (SqlExpression) params.get(0);
			pexp.maxLength = 9001;
			pexp.execute(conn);
			data = pexp.result;
			if (data == null || !(data instanceof RowSet)) {
				throw new HgException(Messages.formatMessage("grpfunc.1", new String[]{name}));
			}
			dataStyle = 2;
			ib = 1;
		}
		RowSet rs = (RowSet) data;
		long n = rs.size();
		// COUNT(expr) evaluates expr row by row, so a column keeps its stored null (or ''),
		// which a typed value list would turn into 0; COUNT(*) is a constant and counts every row
		if (params.size() > ib) {
			SqlExpression param = (SqlExpression) params.get(ib);
			n = 0;
			for (int i = 0; i < rs.size(); i++) {
				// Each row becomes the target so the expression reads that row's columns.
				param.target = rs.get(i);
				param.precedence = 1;
				param.execute(conn);
				// Null and the empty string both count as missing, e.g. values 'a', '', null, 'b'
				// give 2.
				if (param.result != null && !"".equals(param.result)) {
					n++;
				}
			}
		}
		resDataStyle = 3;
		resDataType = Types.BIGINT;
		// Always a Long, 0 for an empty row set.
		result = new Long(n);
	}
}
