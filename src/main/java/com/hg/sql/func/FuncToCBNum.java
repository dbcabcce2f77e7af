/*
 * Implements the SQL tocbnum function: it passes str (default "") to StringUtil.toCbNum and
 * returns that result directly, without assigning resDataType.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * tocbnum转大写中文金额，用法：<br>
 * <code>SELECT tocbnum(col) from ...</code>
 */
public class FuncToCBNum extends Function {
	public FuncToCBNum() {
		minParam = 1;
		maxParam = 1;

		defParams.add(new DefParam("str", Types.VARCHAR));
	}

	public Object calculate(HashMap params) throws HgException {
		return StringUtil.toCbNum(MapUtil.getString(params, "str", ""));
	}
}
