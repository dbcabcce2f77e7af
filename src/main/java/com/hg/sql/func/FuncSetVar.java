/*
 * Implements the SQL setvar function. It stores a named value in the current connection's
 * statementCache or, when there is no connection, through SqlConnection.setThreadVar. It returns
 * the value as text only when rtnVal is true, and an empty string otherwise.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * setvar设置线程变量或数据库连接（必须在使用数据库连接时）的缓存变量的值，用法：<br>
 * <code>SELECT setvar(name, value, rtnVal) from ...</code>
 */
public class FuncSetVar extends Function {
	public final static ThreadLocal TL = new ThreadLocal();

	public FuncSetVar() {
		minParam = 1;
		maxParam = 3;
		
		defParams.add(new DefParam("name", Types.VARCHAR));
		defParams.add(new DefParam("value", Types.VARCHAR));
		defParams.add(new DefParam("rtnVal", Types.BOOLEAN));
	}
	
	@SuppressWarnings("unchecked")
	protected Object calculate(HashMap params) throws HgException {
		String name = (String) params.get("name");
		// value defaults to "", so a call with only a name clears that name from the connection
		// cache.
		Object value = MapUtil.getValue((Map) params, "value", (Object) "");
		boolean rtnVal = MapUtil.getBoolean(params, "rtnVal", false);

		// With a connection, an empty-string value removes the entry instead of storing it; the
		// thread-variable path stores the value whatever it is.
		if( conn != null ) {
			if( value.equals("") ) {
				conn.statementCache.remove(name);
			} else {
				conn.statementCache.put(name, value);
			}
		} else {
			SqlConnection.setThreadVar(name, value);
		}

		return rtnVal ? ValueConverter.toStr(value) : "";
	}
}
