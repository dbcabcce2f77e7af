/*
 * Implements the SQL splitn function. It cuts str into consecutive chunks of n characters and puts
 * each chunk in its own row under column F1. n defaults to 1, and a non-positive n is treated as
 * 1. The last chunk can be shorter than n.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按长度拆分为多行，每行n个字符
 */
public class FuncSplitn extends Function {
	public FuncSplitn() {
		minParam = 1;
		maxParam = 2;
		
		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("n", Types.BIGINT));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		int n = MapUtil.getInt(params, "n", 1);
		if( n <= 0 ) n = 1;
		// m is the chunk count, ceil(length / n): length 7 with n 3 gives 2.33, which ceils to 3.
		// An empty str gives 0 rows.
		int m = ValueConverter.toInt(String.valueOf(Math.round(Math.ceil(str.length() / (n + 0.0)))));
		
		ArrayList fields = new ArrayList();
		fields.add(new Field("F1", Types.VARCHAR));
		RowSet rs = new RowSet(fields);
		
		for(int i=0; i<m; i++) {
			Row row = rs.add(i);
			// The final chunk runs past the end, so it takes the rest: with i 2, n 3 and length 7,
			// 9 > 7, so substring(6) holds one character.
			if( (i + 1) * n > str.length() ) {
				row.set("F1", str.substring(i * n));
			} else {
				row.set("F1", str.substring(i * n, (i + 1) * n));
			}
		}
		
		resDataType = 9001;
		return rs;
	}
}
