/*
 * Implements the SQL trim function: it returns str.trim(), with a missing str treated as "".
 * String.trim removes every character up to U+0020 at both ends, not only spaces.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * trim去掉首尾的空格，用法：<br>
 * <code>SELECT trim(col) from ...</code>
 */
public class FuncTrim extends Function {
	public FuncTrim() {
		minParam = 1;
		maxParam = 1;

		defParams.add(new DefParam("str", Types.VARCHAR));
	}

	public Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		resDataType = Types.VARCHAR;

		return str.trim();
	}
}
