/*
 * Implements the SQL space function, returning a string made of n space characters, where n is
 * read as an int with default 0.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * space返回指定空格字符串，用法：<br>
 * <code>SELECT space(n) from ...</code>
 */
public class FuncSpace extends Function {
	public FuncSpace() {
		minParam = 1;
		maxParam = 1;

		defParams.add(new DefParam("n", Types.DOUBLE));
	}

	protected Object calculate(HashMap params) throws HgException {
		int n = MapUtil.getInt(params, "n", 0);
		resDataType = Types.VARCHAR;
		
		StringBuffer buf = new StringBuffer();
		// A zero or negative n skips the loop and gives an empty string.
		for(int i=0; i<n; i++)
			buf.append(' ');
		
		return buf.toString();
	}
}
