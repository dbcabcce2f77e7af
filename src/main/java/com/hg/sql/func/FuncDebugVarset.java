/*
 * Returns the variables the task scheduler holds for a path as a NAME and VALUE row set, one row
 * per map key.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FuncDebugVarset extends Function {

	public FuncDebugVarset() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new DefParam("path", 12));
	}

	@SuppressWarnings("unchecked")
	protected Object calculate(HashMap row) throws HgException{
		String path = MapUtil.getString(row,"path","");

		HashMap map = conn.taskScheduler.getVariables(path);

		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("VALUE"));

		RowSet rs = new RowSet(fields);
		// Rows follow the HashMap's key iteration order, which is unspecified; each key is cast to
		// String.
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			Row r = rs.add();
			String key = (String)it.next();
			r.set("NAME", key);
			r.set("VALUE", map.get(key));
		}
		resDataType = 9001;
		return rs;
	}

}
