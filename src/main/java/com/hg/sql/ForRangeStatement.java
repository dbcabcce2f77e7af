/*
 * Runs the block once per whole number from the low bound to the high bound inclusive, storing the
 * counter as a Long before each pass.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ValueConverter;

/**
 * FOR var IN low..high LOOP ... END LOOP
 */
public class ForRangeStatement extends Session {
	private String varName;
	private SqlExpression low;
	private SqlExpression high;

	public ForRangeStatement(Session parent, String varName, String low, String high) {
		super(parent);
		this.varName = varName;
		// The bounds use the parent block, so they cannot refer to the counter.
		this.low = new SqlExpression(parent, low);
		this.high = new SqlExpression(parent, high);
	}

	public void prepare() throws HgException {
		low.prepare();
		high.prepare();
		super.prepare();
	}

	public void execute(SqlConnection connection) throws HgException {
		if (!prepared) {
			prepare();
		}
		low.execute(connection);
		high.execute(connection);
		long from = ValueConverter.toLong(low.result);
		long to = ValueConverter.toLong(high.result);
		// Both bounds are evaluated once before looping; 1..3 gives three passes, and 3..1 gives
		// none because the start already exceeds the end.
		for (long i = from; i <= to; i++) {
			variables.put(varName, new Long(i));
			try {
				super.execute(connection);
			} catch (HgException e) {
				// an EXIT inside the body ends the loop
				if ("$SYS_SQL_EXIT$".equals(e.getMessage())) {
					break;
				}
				throw e;
			}
		}
	}

	public String getSql() {
		return "FOR " + varName + " IN " + low.getSql() + ".." + high.getSql();
	}
}
