/*
 * Produces a one-column row set, N, of consecutive numbers. One argument counts from 0 up to it;
 * two count from the first to the second, both ends included.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 序号结果集，用法：<br>
 * <code>SELECT n from serial(to)</code> 0到to的各行<br>
 * <code>SELECT n from serial(from, to)</code> from到to的各行<br>
 * 无FROM的查询从SERIAL(0)（一行）中读取
 */
public class FuncSerial extends Function {
	public FuncSerial() {
		minParam = 1;
		maxParam = 2;

		defParams.add(new DefParam("from", Types.BIGINT));
		defParams.add(new DefParam("to", Types.BIGINT));
	}

	protected Object calculate(HashMap params) throws HgException {
		long from = MapUtil.getLong(params, "from", 0);
		long to = from;
		// With only one argument that value is the upper bound, so from drops to 0: serial(3)
		// gives 0,1,2,3 and serial(2,4) gives 2,3,4. When to is below from, the loop gives no
		// rows.
		if (params.get("to") != null) {
			to = MapUtil.getLong(params, "to", from);
		} else {
			from = 0;
		}

		ArrayList fields = new ArrayList();
		fields.add(new Field("N", Types.BIGINT));
		RowSet rs = new RowSet(fields);
		int i = 0;
		for (long n = from; n <= to; n++) {
			Row row = rs.add(i++);
			row.set("N", new Long(n));
		}

		resDataType = 9001;
		return rs;
	}
}
