/*
 * Implements the SQL tocnum function: it passes str (default "") to StringUtil.toCNum and returns
 * that result directly, without assigning resDataType.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * tocnum转小写中文金额，用法：<br>
 * <code>SELECT tocnum(col) from ...</code>
 */
public class FuncToCNum extends Function {
	public FuncToCNum() {
		minParam = 1;
		maxParam = 1;

		defParams.add(new DefParam("str", Types.VARCHAR));
	}

	public Object calculate(HashMap params) throws HgException {
		return StringUtil.toCNum(MapUtil.getString(params, "str", ""));
	}
}
