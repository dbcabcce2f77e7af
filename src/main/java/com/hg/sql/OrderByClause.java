/*
 * Splits ORDER BY text into OrderTerm objects, one per comma-separated item, ignoring commas
 * inside parentheses or single-quoted literals. Each item loses a trailing DESC or ASC, which sets
 * its ascending flag. setChildren prepares if needed and passes the given levels to every term's
 * expression.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

public class OrderByClause extends Statement2 {

	/**
	 * Terms in the order written; empty text yields a single term of 0.
	 */
	public ArrayList orderTerms = new ArrayList();

	public OrderByClause(Session session, String text) {
		super(session, text);
	}

	@Override
	public void prepare() throws HgException {
		String sql = text.trim();
		if (sql.length() > 0) {
			// inQuote marks being inside a literal; outQuote marks a quote that either closes it
			// or, if the next character is also a quote, forms a doubled quote inside it, so
			// 'it''s' stays one literal.
			boolean inQuote = false;
			boolean outQuote = false;
			int bracket = 0;
			int colStart = 0;
			for (int i = 0; i < sql.length(); i++) {
				char c = sql.charAt(i);
				// A non-quote character after a pending closing quote confirms the literal has
				// ended.
				if (c != '\'' && outQuote) {
					inQuote = false;
					outQuote = false;
				}
				if (c == '\'') {
					if (!inQuote) {
						inQuote = true;
					} else if (outQuote) {
						outQuote = false;
					} else {
						outQuote = true;
					}
				} else if (!inQuote && c == '(') {
					bracket++;
				} else if (!inQuote && c == ')') {
					bracket--;
				} else if (!inQuote && bracket == 0 && c == ',') {
					// order subclause end
					String orderTerm = sql.substring(colStart, i).trim();
					// Only a comma at depth zero outside quotes ends a term, e.g. f(a, b), 'x,y'
					// DESC yields f(a, b) and 'x,y' DESC.
					addOrderTerm(orderTerm);
					colStart = i + 1;
				}
			}

			// Text after the last separating comma is the final term; a trailing comma leaves
			// nothing past colStart and adds no term.
			if (colStart < sql.length()) {
				addOrderTerm(sql.substring(colStart));
			}
		} else {
			addOrderTerm("0");
		}
		prepared = true;
	}

	private void addOrderTerm(String orderTerm) {
		boolean descending = false;
		// Suffixes need a preceding space and match in any case, e.g. name DESC becomes term name
		// with ascending false; a term with neither keyword is ascending.
		if (orderTerm.toLowerCase().endsWith(" desc")) {
			descending = true;
			orderTerm = orderTerm.substring(0, orderTerm.length() - 5).trim();
		}
		if (orderTerm.toLowerCase().endsWith(" asc")) {
			descending = false;
			orderTerm = orderTerm.substring(0, orderTerm.length() - 4).trim();
		}
		orderTerms.add(new OrderTerm(session, orderTerm, !descending));
	}

	public void setChildren(ArrayList levels) throws HgException {
		if (!prepared) {
			prepare();
		}
		for (int i = 0; i < orderTerms.size(); i++) {
			OrderTerm term = (OrderTerm) orderTerms.get(i);
			term.expr.setChildren(levels);
		}
	}
}
