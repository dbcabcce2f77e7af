/*
 * Runs the block once for each element of the source value, storing the element under the loop
 * variable name before each pass; an EXIT from the body stops the loop, and other errors pass on.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.util.HgException;

/**
 * FOR var IN expression LOOP ... END LOOP: var takes each row of a row set, or each entry of a
 * list.
 */
public class ForEachStatement extends Session {
	private String varName;
	private SqlExpression source;

	public ForEachStatement(Session parent, String varName, String source) {
		super(parent);
		this.varName = varName;
		// Built on the parent block, so the source expression cannot see the loop variable.
		this.source = new SqlExpression(parent, source);
		this.source.maxLength = 9001;
	}

	public void prepare() throws HgException {
		source.prepare();
		super.prepare();
	}

	public void execute(SqlConnection connection) throws HgException {
		if (!prepared) {
			prepare();
		}
		source.execute(connection);
		Object o = source.result;
		int n;
		if (o instanceof RowSet) {
			n = ((RowSet) o).size();
		} else if (o instanceof ValueList) {
			n = ((ValueList) o).size();
		} else {
			// Any other value gives one pass with the value itself, and null gives none.
			n = o == null ? 0 : 1;
		}
		for (int i = 0; i < n; i++) {
			if (o instanceof RowSet) {
				variables.put(varName, ((RowSet) o).get(i));
			} else if (o instanceof ValueList) {
				variables.put(varName, ((ValueList) o).getObj(i));
			} else {
				variables.put(varName, o);
			}
			try {
				super.execute(connection);
			} catch (HgException e) {
				if ("$SYS_SQL_EXIT$".equals(e.getMessage())) {
					break;
				}
				throw e;
			}
		}
	}

	public String getSql() {
		return "FOR " + varName + " IN " + source.getSql();
	}
}
