/*
 * Implements the SQL strsum aggregate. Each argument arrives as a ValueList holding one value per
 * row. The function concatenates the non-null str values in row order, putting that row's sep
 * value in front of every element except the first one kept.
 */
package com.hg.sql.func;

import com.hg.data.ValueList;
import com.hg.sql.DefParam;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.HashMap;

/**
 * strsum文本连接统计，用法：<br>
 * <code>SELECT strsum(str, sep) from ...</code>
 */
public class FuncStrsum extends AggregateFunction {
	public FuncStrsum() {
		minParam = 1;
		maxParam = 3;

		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("sep", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		StringBuffer buf = new StringBuffer();
		ValueList str = (ValueList) params.get("str");
		ValueList sep = (ValueList) params.get("sep");
		boolean first = true;
		for(int i=0; i<str.size(); i++) {
			Object o = str.getObj(i);
			// A null is skipped completely, including its separator, so the first non-null value
			// always starts without a separator.
			if( o == null ) continue;
			// The separator comes from row i of the sep list, so it can differ row by row. With no
			// sep list, values are joined with nothing between them.
			if( sep != null && !first ) buf.append(sep.getObj(i));
			buf.append(o);
			first = false;
		}
		resDataType = Types.VARCHAR;
		
		return buf.toString();
	}
}
