/*
 * Implements the SQL strn function, returning the first n characters of str via StringUtil.left,
 * with n read as an int defaulting to 0. This calculate does not assign resDataType.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * strn取文本开头，用法：<br>
 * <code>SELECT strn(str, n) from ...</code>
 */
public class FuncStrn extends Function {
	public FuncStrn() {
		minParam = 2;
		maxParam = 2;
		
		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("n", Types.DOUBLE));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		int n = MapUtil.getInt(params, "n", 0);
		return StringUtil.left(str, n);
	}
}
