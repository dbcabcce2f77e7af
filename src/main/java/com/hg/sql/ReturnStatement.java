/*
 * Evaluates the optional value and copies it, with its length bounds, onto this statement and the
 * outermost block, then throws the RETURN marker so enclosing blocks unwind to the root.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * RETURN [expression]: hands the value to the outermost block and ends the script.
 */
public class ReturnStatement extends Statement2 {
	protected SqlExpression valueExpr;

	public ReturnStatement(Session session, String text) {
		super(session, text);
		// Blank text leaves valueExpr null, so a bare RETURN sets no result.
		if (text.trim().length() > 0) {
			valueExpr = new SqlExpression(session, text);
			// a row set result stays a row set
			valueExpr.maxLength = 9001;
		}
	}

	public void prepare() throws HgException {
		if (valueExpr != null) {
			valueExpr.prepare();
		}
		prepared = true;
	}

	public void execute(SqlConnection conn) throws HgException {
		if (!prepared) {
			prepare();
		}
		acquireLock(conn);
		if (valueExpr != null) {
			valueExpr.execute(conn);
			result = valueExpr.result;
			minLength = valueExpr.minLength;
			maxLength = valueExpr.maxLength;
			if (session != null) {
				Session root = session.getRoot();
				root.result = result;
				root.minLength = minLength;
				root.maxLength = maxLength;
			}
		}
		// Session.execute swallows this marker only at the outermost block; it is thrown even
		// without a value.
		throw new HgException("$SYS_SQL_RETURN$");
	}

	public String getSql() {
		return valueExpr == null ? "RETURN" : "RETURN " + valueExpr.getSql();
	}
}
