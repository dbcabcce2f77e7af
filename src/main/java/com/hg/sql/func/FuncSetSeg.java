/*
 * Implements the SQL setseg function. It splits str on sep (a comma by default) and replaces the
 * n-th piece, counted from 1 and defaulting to 1, with seg. It then joins the pieces back with
 * sep. When n is past the last piece, the array is padded with empty slots first.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * setseg替换分割文本中的某个字符串，用法：<br>
 * <code>SELECT setseg(str, n, seg, sep) from ...</code>
 */
public class FuncSetSeg extends Function {
	public FuncSetSeg() {
		minParam = 2;
		maxParam = 4;
		
		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("n", Types.BIGINT));
		defParams.add(new DefParam("seg", Types.VARCHAR));
		defParams.add(new DefParam("sep", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		String sep = MapUtil.getString(params, "sep", ",");
		// n becomes zero-based here, so an n of 0 or below returns str unchanged at the next
		// check.
		int n = MapUtil.getInt(params, "n", 1) - 1;
		
		if( n < 0 ) return str;

		String seg = MapUtil.getString(params, "seg", "");
		
		String[] str2 = StringUtil.split(str, sep);
		resDataType = Types.VARCHAR;
		
		// Example: str "a,b", n 4, seg "x" gives two pieces. The array grows to four slots, slot 3
		// becomes "x", and the null slot 2 joins as empty, giving "a,b,,x".
		if( str2.length <= n ) {
			String[] str3 = new String[n + 1];
			System.arraycopy(str2, 0, str3, 0, str2.length);
			str2 = str3;
		}
		str2[n] = seg;
		
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<str2.length; i++) {
			if( i > 0 ) buf.append(sep);
			// Padding slots stay null, so they add nothing between their separators.
			if( str2[i] != null ) buf.append(str2[i]);
		}
		return buf.toString();
	}
}
