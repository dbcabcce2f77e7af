package com.hg.sql;

/**
 * One item of a SELECT list or a VALUES list: an expression and its alias.
 */
public class ColumnDef {
	public SqlExpression expr;
	public String alias = "";

	/**
	 * The expression text.
	 */
	public String getName() {
		return expr.getSql().trim();
	}

	/**
	 * The result column name: the alias, or the expression text when there is none.
	 */
	public String getAlias() {
		// A null or empty alias falls back to the expression text, for example A+1.
		if (alias != null && alias.length() > 0) {
			return alias;
		}
		return getName();
	}
}
