/*
 * Hands its string argument to the connection's executeLater and returns an empty string.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDebug extends Function {

	public FuncDebug() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new DefParam("str", 12));
	}


	protected Object calculate(HashMap row) throws HgException{
		String str = MapUtil.getString(row, "str", "");
		conn.executeLater(str);

		return "";
	}

}
