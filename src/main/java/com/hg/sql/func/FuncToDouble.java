package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * todouble转化为浮点，用法：<br>
 * <code>SELECT todouble(str) from ...</code>
 */
public class FuncToDouble extends Function {
	public FuncToDouble() {
		minParam = 1;

		defParams.add(new DefParam("str", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		// A missing str gives 0.0; turning text into a number is left to MapUtil.getDouble.
		double d = MapUtil.getDouble(params, "str", 0.0);
		resDataType = Types.DOUBLE;
		return new Double(d);
	}
}
