/*
 * Implements the SQL split function. It turns str into a one-column row set (column F1, VARCHAR)
 * with one row for each piece that StringUtil.split produces on sep (default comma), in the
 * original order.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按分隔符拆分为多行
 */
public class FuncSplit extends Function {
	public FuncSplit() {
		minParam = 1;
		maxParam = 2;
		
		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("sep", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		String sep = MapUtil.getString(params, "sep", ",");
		String[] arr = StringUtil.split(str, sep);
		
		ArrayList fields = new ArrayList();
		fields.add(new Field("F1", Types.VARCHAR));
		RowSet rs = new RowSet(fields);
		
		for(int i=0; i<arr.length; i++) {
			rs.add().set("F1", arr[i]);
		}
		
		// 9001 is the same result type code that FuncSplitn and FuncTxtRead set when they return a
		// RowSet.
		resDataType = 9001;
		return rs;
	}
}
