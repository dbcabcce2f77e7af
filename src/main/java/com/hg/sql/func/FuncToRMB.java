/*
 * Implements the SQL torrmb function: it passes str (default "") to StringUtil.toRmb and returns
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
 * 转人民币中文大写
 */
public class FuncToRMB extends Function {
	public FuncToRMB() {
		minParam = 1;
		maxParam = 1;

		defParams.add(new DefParam("str", Types.VARCHAR));
	}

	public Object calculate(HashMap params) throws HgException {
		return StringUtil.toRmb(MapUtil.getString(params, "str", ""));
	}
}
