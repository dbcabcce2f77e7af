/*
 * Implements the SQL tostr function, returning text with result type VARCHAR. With a non-empty
 * format, the value goes through ValueConverter.toStr and then StringUtil.format. Without one, a
 * RowSet is serialised by RowSetXml.toXml and other objects use toString. A null str gives "" in
 * both cases.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.RowSetXml;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * tostr字符转换函数，用法：<br>
 * <code>SELECT tostr(col, format) from ...</code>
 */
public class FuncToStr extends Function {
	public FuncToStr() {
		minParam = 1;
		maxParam = 2;

		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("format", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		resDataType = Types.VARCHAR;
		String format = MapUtil.getString(params, "format", "");
		// The format branch is checked first, so a RowSet passed with a format is converted by
		// ValueConverter.toStr rather than turned into XML.
		if( format.length() > 0 ) {
			Object temp = params.get("str");
			if( temp != null ) {
				return StringUtil.format(ValueConverter.toStr(temp), format);
			} else {
				return "";
			}
		}
		
		Object obj = params.get("str");
		if( obj != null ) {
			if( obj instanceof RowSet ) {
				return RowSetXml.toXml((RowSet) obj);
			} else {
				return obj.toString();
			}
		} else {
			return "";
		}
	}
}
