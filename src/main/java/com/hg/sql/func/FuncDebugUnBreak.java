/*
 * Clears the breakpoint at the given path in the connection's task scheduler and returns an empty
 * string.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDebugUnBreak extends Function {

	public FuncDebugUnBreak() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new DefParam("path", 12));
	}


	protected Object calculate(HashMap row) throws HgException{
		String path = MapUtil.getString(row, "path", "");
		conn.taskScheduler.clearBreakpoint(path);

		return "";
	}

}
