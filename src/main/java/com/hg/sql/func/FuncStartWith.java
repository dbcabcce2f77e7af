/*
 * Implements the SQL startwith function, which tells whether str begins with cstr, with result
 * type BOOLEAN. Both arguments default to "", and an empty cstr matches every str.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * startwith判断字符串开头，用法：<br>
 * <code>SELECT startwith(str, cstr) from ...</code>
 */
public class FuncStartWith extends Function {
	public FuncStartWith() {
		minParam = 2;
		maxParam = 2;
		
		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("cstr", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		String cstr = MapUtil.getString(params, "cstr", "");
		resDataType = Types.BOOLEAN;

		// The boolean is autoboxed to a Boolean, which is the Object that calculate returns.
		return str.startsWith(cstr);
	}
}
