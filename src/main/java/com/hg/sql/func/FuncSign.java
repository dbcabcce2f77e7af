/*
 * Implements the SQL sign function, returning Long 1, 0 or -1 with result type BIGINT. The
 * argument is read as a double (default 0.0), so fractional inputs such as -0.5 still give -1.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * sign取符号，用法：<br>
 * <code>SELECT sign(val) from ...</code>
 */
public class FuncSign extends Function {
	public FuncSign() {
		minParam = 1;
		maxParam = 1;

		defParams.add(new DefParam("val", Types.BIGINT));
	}

	protected Object calculate(HashMap params) throws HgException {
		double val = MapUtil.getDouble(params, "val", 0.0);
		resDataType = Types.BIGINT;
		
		if( val > 0 ) return new Long(1);
		// NaN fails both comparisons and so returns -1.
		if( val == 0 ) return new Long(0);
		return new Long(-1);
	}
}
