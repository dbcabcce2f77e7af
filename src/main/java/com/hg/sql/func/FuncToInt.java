/*
 * Implements the SQL toint function, which returns a Long with result type BIGINT. Text starting
 * with 0x or 0X is parsed with Integer.decode; anything else goes through MapUtil.getLong with
 * default 0.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * toint转化为整数，用法：<br>
 * <code>SELECT toint(str) from ...</code>
 */
public class FuncToInt extends Function {
	public FuncToInt() {
		minParam = 1;

		defParams.add(new DefParam("str", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getStringOrEmpty(params, "str");
		resDataType = Types.BIGINT;

		if( str.startsWith("0x") || str.startsWith("0X") ) {
			try {
				// Integer.decode keeps to the int range: "0x1F" gives 31, while text such as
				// "0xZZ" or a hex value above the int range throws and returns 0.
				return new Long(Integer.decode(str).intValue());
			} catch(Exception e) {
				return new Long(0);
			}
		} else {
			return new Long(MapUtil.getLong(params, "str", 0L));
		}
	}
}
