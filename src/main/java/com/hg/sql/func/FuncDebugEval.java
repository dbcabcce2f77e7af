/*
 * Evaluates an expression against a task-scheduler path and returns the value, handing back a row
 * set result as a new row set.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncDebugEval extends Function {

	public FuncDebugEval() {
		minParam = 2;
		maxParam = 2;
		defParams.add(new DefParam("path", 12));
		defParams.add(new DefParam("exp", 12));
	}


	protected Object calculate(HashMap row) throws HgException{
      String path = MapUtil.getString(row, "path", "");
      String exp = MapUtil.getString(row, "exp", "");

      Object obj = conn.taskScheduler.evaluate(path,exp);
		if (obj instanceof RowSet){
			RowSet oldRs = (RowSet)obj;

			// newRs is built from cloneFields() and filled with addAll, so the returned object is
			// a different RowSet instance than the evaluated one.
			ArrayList list = oldRs.cloneFields();
			RowSet newRs = new RowSet(list);
			newRs.addAll(oldRs);

			return newRs;
		} else {
			return obj;
		}
	}

}
