package com.hg.sql.func;

import com.hg.data.ValueList;
import com.hg.sql.DefParam;
import com.hg.sql.SqlMath;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
 * sum列求和，用法：<br>
 * <code>SELECT sum(col) from tab</code>
 */
public class FuncSum extends AggregateFunction {
	public FuncSum() {
		minParam = 1;
		maxParam = 2;

		defParams.add(new DefParam("ITEM", Types.DOUBLE));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		Object val = null;
		ValueList items = (ValueList) params.get("ITEM");
		for(int i=0; i<items.size(); i++) {
			if( i == 0 ) {
				val = items.getObj(i);
			} else {
				val = SqlMath.add(val, items.getObj(i), items.getType());
			}
		}
		
		if( ! (val instanceof Number) ) {
			val = new Double(ValueConverter.toDouble(val));
		}
		
		if( val instanceof Double ) {
			double temp = ((Double) val).doubleValue();
			// Example: 2.5 + 1.5 = 4.0 becomes Long 4 with type BIGINT, while 2.5 stays a Double
			// with type DOUBLE.
			if( temp == (long) temp ) {
				val = new Long((long) temp);
			}
		}
		
		// Any Number other than Double, including Long, reports BIGINT.
		if( val instanceof Double ) {
			resDataType = Types.DOUBLE;
		} else {
			resDataType = Types.BIGINT;
		}
		
		return val;
	}
}
