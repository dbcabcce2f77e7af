/*
 * Implements the SQL substr function, which returns the characters of str starting at the 1-based
 * position start. When count is given it returns at most count characters; count defaults to -1,
 * which means "to the end". A negative start counts back from the end.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * substr取文本从第n个字符开始，可选共m个字符，用法：<br>
 * <code>SELECT substr(str, n, m) from ...</code>
 */
public class FuncSubstr extends Function {
	public FuncSubstr() {
		minParam = 2;
		maxParam = 3;
		
		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("start", Types.BIGINT));
		defParams.add(new DefParam("count", Types.BIGINT));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		int start = MapUtil.getInt(params, "start", 0);
		int count = MapUtil.getInt(params, "count", -1);

		// Example: "hello" with start -2 gives 5 - 2 + 1 = 4, so the result is "lo". A start that
		// is still below 1 afterwards, such as 0 or -9, is clamped to 1.
		if( start < 0 ) start = str.length() + start + 1;
		if( start <= 0 ) start = 1;
		resDataType = Types.VARCHAR;
		
		// For "hello" with start 2 and count 3 the result is substring(1, 4), "ell". A count
		// running past the end returns the rest, and a start past the end returns "".
		if( count >= 0 ) {
			if( str.length() > start - 1 ) {
				if( str.length() > start - 1 + count ) {
					return str.substring(start - 1, start - 1 + count);
				} else {
					return str.substring(start - 1);
				}
			} else {
				return "";
			}
		} else {
			if( str.length() > start - 1 ) {
				return str.substring(start - 1);
			} else {
				return "";
			}
		}
	}
}
