/*
 * Lists the statements the task scheduler reports for a path as a row set, with EXP holding each
 * statement's SQL and BREAK its busy flag as text.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.sql.Statement2;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncDebugChildExp extends Function {

	public FuncDebugChildExp() {
		minParam = 0;
		maxParam = 1;
		defParams.add(new DefParam("path",12));
	}

	protected Object calculate(HashMap row) throws HgException{
        // The path is optional and defaults to an empty string.
        String path = MapUtil.getString(row, "path", "");
        ArrayList list = conn.taskScheduler.listStatements(path);

		ArrayList fields = new ArrayList();
		fields.add(new Field("EXP"));
		fields.add(new Field("BREAK"));

		RowSet rs = new RowSet(fields);
		for(int i = 0;i < list.size();i++){
			Row r = rs.add();
            Statement2 stmt = (Statement2)list.get(i);
            r.set("EXP",stmt.getSql());
			r.set("BREAK", String.valueOf(stmt.busy));
		}
		// Result type 9001 is the code the row-set-returning functions here set.
		resDataType = 9001;
		return rs;
	}
}
