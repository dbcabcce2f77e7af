/*
 * Implements the SQL sin function: Math.sin of d in radians, read as a double with default 0.0,
 * returned as a Double with result type DOUBLE.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * sin正弦，用法：<br>
 * <code>SELECT sin(d) from ...</code>
 */
public class FuncSin extends Function {
	public FuncSin() {
		minParam = 1;
		maxParam = 1;

		defParams.add(new DefParam("d", Types.DOUBLE));
	}

	protected Object calculate(HashMap params) throws HgException {
		double d = MapUtil.getDouble(params, "d", 0.0);
		resDataType = Types.DOUBLE;
		
		return new Double(Math.sin(d));
	}
}
