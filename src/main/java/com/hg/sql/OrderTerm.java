package com.hg.sql;

/**
 * One ORDER BY item: an expression and its direction.
 */
public class OrderTerm {
	public SqlExpression expr;
	public boolean ascending;

	public OrderTerm(Session session, String text, boolean ascending) {
		this.expr = new SqlExpression(session, text);
		// The direction is fixed when the term is built.
		this.ascending = ascending;
	}
}
