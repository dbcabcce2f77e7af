/*
 * Parses condition text into a tree of nodes when prepare runs, then evaluates that tree against
 * the row or group placed in row. Each node gets one kind, found by trying these forms in order:
 * top-level OR, AND, NOT, EXISTS, a fully bracketed condition, IS NULL, BETWEEN, LIKE, IN and the
 * comparison operators, with a plain value as the fallback. Sub-conditions go in parts, operand
 * expressions in exprs and any subquery in query. evaluate prepares lazily, copies row and mode
 * into each child before it runs, and applies negate last.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;

/**
 * A search condition (WHERE, HAVING, ON, IF, WHILE, CHECK): OR, AND, NOT, comparisons, IS [NOT]
 * NULL, [NOT] LIKE, [NOT] IN, [NOT] BETWEEN, [NOT] EXISTS, or a plain boolean expression. It reads
 * its columns from row: a Row, or with mode 2 a RowSet (a group).
 */
public class Condition extends Statement2 {
	/**
	 * Node kinds chosen by parse; each node holds exactly one.
	 */
	private static final int KIND_OR = 1;
	private static final int KIND_AND = 2;
	private static final int KIND_NOT = 3;
	private static final int KIND_COMPARE = 4;
	private static final int KIND_IS_NULL = 5;
	private static final int KIND_LIKE = 6;
	private static final int KIND_IN = 7;
	private static final int KIND_BETWEEN = 8;
	private static final int KIND_EXISTS = 9;
	private static final int KIND_VALUE = 10;

	/**
	 * A Row, or with mode 2 a RowSet; evaluate hands the same object to every child and expression
	 * before running it.
	 */
	public Object row;
	/**
	 * Copied into each child's mode and each expression's precedence at evaluation.
	 */
	public int mode = 1;

	private int kind;
	/**
	 * Set by IS NOT NULL, NOT BETWEEN, NOT LIKE, NOT IN and NOT EXISTS, and applied after the
	 * node's own test.
	 */
	private boolean negate = false;
	private String op;
	/**
	 * Children of OR, AND and NOT nodes; exprs holds operands, and for IN the tested value comes
	 * first, then the list items.
	 */
	private ArrayList parts = new ArrayList();
	private ArrayList exprs = new ArrayList();
	/**
	 * Subquery of EXISTS or of IN (SELECT ...).
	 */
	private SelectStatement query;

	public Condition(Session session, String text) {
		// A null session is replaced by a new Session, and null text by empty text, which prepare
		// turns into the constant TRUE.
		super(session == null ? new Session(null) : session, text == null ? "" : text.trim());
	}

	public void prepare() throws HgException {
		String s = text.trim();
		// Clearing first lets prepare run again without doubling the children.
		parts.clear();
		exprs.clear();
		if (s.length() == 0) {
			kind = KIND_VALUE;
			exprs.add(new SqlExpression(session, "TRUE"));
		} else {
			parse(s);
		}
		// Children are prepared here, so the whole tree is parsed in one go rather than on first
		// evaluation.
		for (int i = 0; i < parts.size(); i++) {
			((Condition) parts.get(i)).prepare();
		}
		for (int i = 0; i < exprs.size(); i++) {
			((SqlExpression) exprs.get(i)).prepare();
		}
		if (query != null) {
			query.prepare();
		}
		prepared = true;
	}

	private void parse(String s) throws HgException {
		// OR is split first so that it binds looser than AND: "A=1 OR B=2 AND C=3" gives two
		// parts, and the second becomes an AND node.
		String[] items = splitWord(s, "OR");
		if (items.length > 1) {
			kind = KIND_OR;
			for (int i = 0; i < items.length; i++) {
				parts.add(new Condition(session, items[i]));
			}
			return;
		}
		items = splitAnd(s);
		if (items.length > 1) {
			kind = KIND_AND;
			for (int i = 0; i < items.length; i++) {
				parts.add(new Condition(session, items[i]));
			}
			return;
		}
		// NOT EXISTS stays in this node with negate set and is handled by the EXISTS branch; any
		// other NOT wraps the rest in a KIND_NOT child.
		if (s.startsWith("NOT ") || s.startsWith("NOT(")) {
			String rest = s.substring(3).trim();
			if (!rest.startsWith("EXISTS")) {
				kind = KIND_NOT;
				parts.add(new Condition(session, rest));
				return;
			}
			negate = true;
			s = rest;
		}
		if (s.startsWith("EXISTS ") || s.startsWith("EXISTS(")) {
			kind = KIND_EXISTS;
			// substring(6) drops the keyword, and stripBrackets removes every pair of brackets
			// around the whole rest, so EXISTS ((SELECT ...)) works too.
			query = new SelectStatement(session, stripBrackets(s.substring(6).trim()));
			return;
		}
		// a bracketed condition, but not a bracketed expression such as (A+B)*2
		if (s.startsWith("(") && closingBracket(s, 0) == s.length() - 1) {
			String inner = s.substring(1, s.length() - 1).trim();
			// A bracketed subquery or plain expression falls through and is parsed below; a real
			// condition becomes a single-part AND node, which passes its child's result through
			// unchanged.
			if (!inner.startsWith("SELECT ") && isCondition(inner)) {
				kind = KIND_AND;
				parts.add(new Condition(session, inner));
				return;
			}
		}
		// IS is taken only when exactly NULL or NOT NULL follows; anything else goes on to the
		// later forms.
		int p = ArgSplitter.indexOf(s, " IS ");
		if (p > 0) {
			String rest = s.substring(p + 4).trim();
			if (rest.equals("NULL") || rest.equals("NOT NULL")) {
				kind = KIND_IS_NULL;
				negate = rest.startsWith("NOT");
				exprs.add(new SqlExpression(session, s.substring(0, p)));
				return;
			}
		}
		p = ArgSplitter.indexOf(s, " BETWEEN ");
		if (p > 0) {
			// The AND is searched only after BETWEEN, and q counts from p+9: "X BETWEEN 1 AND 5"
			// gives p=1 and q=1, so the bounds are "1" and "5".
			int q = ArgSplitter.indexOf(s.substring(p + 9), " AND ");
			if (q > 0) {
				kind = KIND_BETWEEN;
				String left = s.substring(0, p);
				// "X NOT BETWEEN ..." leaves "X NOT" on the left; the four characters " NOT" are
				// cut off and negate is set.
				if (left.endsWith(" NOT")) {
					negate = true;
					left = left.substring(0, left.length() - 4);
				}
				exprs.add(new SqlExpression(session, left));
				exprs.add(new SqlExpression(session, s.substring(p + 9, p + 9 + q)));
				exprs.add(new SqlExpression(session, s.substring(p + 9 + q + 5)));
				return;
			}
		}
		p = ArgSplitter.indexOf(s, " LIKE ");
		if (p > 0) {
			kind = KIND_LIKE;
			String left = s.substring(0, p);
			if (left.endsWith(" NOT")) {
				negate = true;
				left = left.substring(0, left.length() - 4);
			}
			exprs.add(new SqlExpression(session, left));
			exprs.add(new SqlExpression(session, s.substring(p + 6)));
			return;
		}
		// IN may be followed by a space or straight by a bracket; p+3 skips " IN" in both cases,
		// and trim brings the list to its bracket.
		p = ArgSplitter.indexOf(s, " IN ");
		if (p < 0) {
			p = ArgSplitter.indexOf(s, " IN(");
		}
		if (p > 0) {
			String left = s.substring(0, p);
			String list = s.substring(p + 3).trim();
			// Without a bracketed list this is not an IN predicate, and parsing falls through to
			// the operators.
			if (list.startsWith("(") && list.endsWith(")")) {
				kind = KIND_IN;
				if (left.endsWith(" NOT")) {
					negate = true;
					left = left.substring(0, left.length() - 4);
				}
				exprs.add(new SqlExpression(session, left));
				String inner = list.substring(1, list.length() - 1).trim();
				// A SELECTX subquery passes true as the third constructor argument; any other list
				// is split at top-level commas, with one expression per item.
				if (inner.startsWith("SELECT ") || inner.startsWith("SELECTX ")) {
					query = new SelectStatement(session, inner, inner.startsWith("SELECTX "));
				} else {
					String[] values = ArgSplitter.split(inner, ',');
					for (int i = 0; i < values.length; i++) {
						exprs.add(new SqlExpression(session, values[i]));
					}
				}
				return;
			}
		}
		// Two-character operators are tried first so that "A<=B" is not split at "<" with "=B"
		// left over; p>0 skips a match at the very start.
		String[] ops = new String[] {"<=", ">=", "<>", "!=", "=", "<", ">"};
		for (int i = 0; i < ops.length; i++) {
			p = ArgSplitter.indexOf(s, ops[i]);
			if (p > 0) {
				kind = KIND_COMPARE;
				op = ops[i];
				exprs.add(new SqlExpression(session, s.substring(0, p)));
				exprs.add(new SqlExpression(session, s.substring(p + op.length())));
				return;
			}
		}
		// Anything else, such as a boolean column or function, is read through
		// ValueConverter.toBoolean at evaluation.
		kind = KIND_VALUE;
		exprs.add(new SqlExpression(session, s));
	}

	/**
	 * Looks outside quotes and brackets for any condition keyword or comparison sign; "NOT " and
	 * "EXISTS" have no leading space, so they also match at the start.
	 */
	private static boolean isCondition(String s) {
		String[] words = new String[] {" OR ", " AND ", "NOT ", " IS ", " LIKE ", " IN", " BETWEEN ", "EXISTS", "=", "<", ">"};
		for (int i = 0; i < words.length; i++) {
			if (ArgSplitter.indexOf(s, words[i]) >= 0) {
				return true;
			}
		}
		return false;
	}

	private static String stripBrackets(String s) {
		s = s.trim();
		while (s.startsWith("(") && closingBracket(s, 0) == s.length() - 1) {
			s = s.substring(1, s.length() - 1).trim();
		}
		return s;
	}

	/**
	 * Returns the index of the first bracket that brings depth back to zero, skipping brackets
	 * inside single quotes, or -1 if none does: "(A)(B)" from 0 gives 2.
	 */
	static int closingBracket(String s, int from) {
		int depth = 0;
		boolean quoted = false;
		for (int i = from; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Splits at a top-level keyword (outside quotes and brackets).
	 */
	private static String[] splitWord(String s, String word) {
		ArrayList l = new ArrayList();
		// The surrounding spaces stop the word from matching inside names such as ORDER_NO; "A OR
		// B OR C" gives A, B and C.
		String w = " " + word + " ";
		int p;
		while ((p = ArgSplitter.indexOf(s, w)) >= 0) {
			l.add(s.substring(0, p).trim());
			s = s.substring(p + w.length());
		}
		l.add(s.trim());
		return (String[]) l.toArray(new String[l.size()]);
	}

	/**
	 * Splits at top-level AND, keeping the AND of a BETWEEN with its predicate.
	 */
	private static String[] splitAnd(String s) {
		String[] items = splitWord(s, "AND");
		ArrayList l = new ArrayList();
		for (int i = 0; i < items.length; i++) {
			// "X BETWEEN 1 AND 5 AND Y=2" first splits into "X BETWEEN 1", "5" and "Y=2"; the
			// piece holding BETWEEN is rejoined with the next, giving "X BETWEEN 1 AND 5" and
			// "Y=2".
			if (i + 1 < items.length && ArgSplitter.indexOf(items[i], " BETWEEN ") > 0) {
				l.add(items[i] + " AND " + items[i + 1]);
				i++;
			} else {
				l.add(items[i]);
			}
		}
		return (String[]) l.toArray(new String[l.size()]);
	}

	/**
	 * Binds the expression to the current row and mode before it runs; when it reports minLength 4
	 * and yields a ValueList, reduceToScalar is called so the comparison gets a single value.
	 */
	private Object value(SqlConnection connection, SqlExpression e) throws HgException {
		e.target = row;
		e.precedence = mode;
		e.execute(connection);
		if (e.minLength == 4 && e.result instanceof ValueList) {
			e.reduceToScalar();
		}
		return e.result;
	}

	/**
	 * java.sql.Types codes of the integer, decimal and floating types, including the -5 and 8 that
	 * typeCode produces.
	 */
	private static boolean isNumeric(int type) {
		return type == -5 || type == 8 || type == 4 || type == 5 || type == -6 || type == 2 || type == 3 || type == 6 || type == 7;
	}

	/**
	 * Compares as numbers (type 8) only when one side has a numeric type and both values are
	 * Numbers or parse as numbers, so "10" beats "9" there. If either value is Boolean, both are
	 * compared as the text "true" or "false"; all else compares as text (type 12).
	 */
	private static int compare(Object v1, int t1, Object v2, int t2) throws HgException {
		if (isNumeric(t1) || isNumeric(t2)) {
			if (v1 instanceof Number || v2 instanceof Number || isNumber(v1) && isNumber(v2)) {
				if ((v1 instanceof Number || isNumber(v1)) && (v2 instanceof Number || isNumber(v2))) {
					return SqlMath.compare(v1, v2, 8);
				}
			}
		}
		if (v1 instanceof Boolean || v2 instanceof Boolean) {
			return SqlMath.compare(String.valueOf(ValueConverter.toBoolean(v1)), String.valueOf(ValueConverter.toBoolean(v2)), 12);
		}
		return SqlMath.compare(v1, v2, 12);
	}

	private static boolean isNumber(Object v) {
		if (v == null) {
			return false;
		}
		try {
			Double.parseDouble(ValueConverter.toText(v).trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isNull(Object v) {
		// An empty string counts as null, so IS NULL is true for ''.
		return v == null || (v instanceof String && ((String) v).length() == 0);
	}

	/**
	 * SQL LIKE: % matches any run of characters, _ a single one.
	 */
	public static boolean like(String value, String pattern) {
		// Builds a regular expression from the pattern, escaping metacharacters; matches() needs
		// the whole value to fit and DOTALL lets % span line breaks, so 'AB%' matches "ABC" but
		// not "XABC".
		StringBuffer re = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else if ("\\.[]{}()*+-?^$|".indexOf(c) >= 0) {
				re.append('\\').append(c);
			} else {
				re.append(c);
			}
		}
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(value).matches();
	}

	public boolean evaluate(SqlConnection connection) throws HgException {
		if (!prepared) {
			prepare();
		}
		boolean r = false;
		SqlExpression e;
		if (kind == KIND_OR || kind == KIND_AND) {
			// AND starts true and OR starts false, and the loop stops at the first part that
			// decides the result, so the parts after it are never evaluated.
			r = kind == KIND_AND;
			for (int i = 0; i < parts.size(); i++) {
				Condition c = (Condition) parts.get(i);
				// Each child keeps its own row and mode fields, so the current ones are copied in
				// before every evaluation.
				c.row = row;
				c.mode = mode;
				boolean b = c.evaluate(connection);
				if (kind == KIND_OR && b) {
					r = true;
					break;
				} else if (kind == KIND_AND && !b) {
					r = false;
					break;
				}
			}
			return r;
		} else if (kind == KIND_NOT) {
			Condition c = (Condition) parts.get(0);
			c.row = row;
			c.mode = mode;
			r = !c.evaluate(connection);
		} else if (kind == KIND_COMPARE) {
			e = (SqlExpression) exprs.get(0);
			Object v1 = value(connection, e);
			// After execution, an expression's maxLength serves as its type code for compare.
			int t1 = e.maxLength;
			SqlExpression e2 = (SqlExpression) exprs.get(1);
			Object v2 = value(connection, e2);
			int c = compare(v1, t1, v2, e2.maxLength);
			if (op.equals("=")) {
				r = c == 0;
			} else if (op.equals("<>") || op.equals("!=")) {
				r = c != 0;
			} else if (op.equals("<")) {
				r = c < 0;
			} else if (op.equals(">")) {
				r = c > 0;
			} else if (op.equals("<=")) {
				r = c <= 0;
			} else if (op.equals(">=")) {
				r = c >= 0;
			}
		} else if (kind == KIND_IS_NULL) {
			r = isNull(value(connection, (SqlExpression) exprs.get(0)));
		} else if (kind == KIND_LIKE) {
			Object v1 = value(connection, (SqlExpression) exprs.get(0));
			Object v2 = value(connection, (SqlExpression) exprs.get(1));
			r = like(ValueConverter.toText(v1), ValueConverter.toText(v2));
		} else if (kind == KIND_BETWEEN) {
			e = (SqlExpression) exprs.get(0);
			Object v = value(connection, e);
			SqlExpression lo = (SqlExpression) exprs.get(1);
			SqlExpression hi = (SqlExpression) exprs.get(2);
			Object v1 = value(connection, lo);
			Object v2 = value(connection, hi);
			// Inclusive at both ends: 5 BETWEEN 1 AND 5 is true.
			r = compare(v, e.maxLength, v1, lo.maxLength) >= 0 && compare(v, e.maxLength, v2, hi.maxLength) <= 0;
		} else if (kind == KIND_IN) {
			e = (SqlExpression) exprs.get(0);
			Object v = value(connection, e);
			if (query != null) {
				RowSet rs = runQuery(connection);
				for (int i = 0; i < rs.size() && !r; i++) {
					// Only the first column of each subquery row is compared, with its type taken
					// from SqlMath.typeOf; the loop stops at the first match.
					Object o = rs.getCellValue(i, 0);
					r = compare(v, e.maxLength, o, SqlMath.typeOf(o)) == 0;
				}
			} else {
				for (int i = 1; i < exprs.size() && !r; i++) {
					SqlExpression item = (SqlExpression) exprs.get(i);
					Object o = value(connection, item);
					r = compare(v, e.maxLength, o, item.maxLength) == 0;
				}
			}
		} else if (kind == KIND_EXISTS) {
			r = runQuery(connection).size() > 0;
		} else {
			r = ValueConverter.toBoolean(value(connection, (SqlExpression) exprs.get(0)));
		}
		// negate is applied only here; the OR and AND branch returns earlier.
		return negate ? !r : r;
	}

	/**
	 * Runs the subquery with the fields of the current row published as variables, so it can
	 * refer to the outer row.
	 */
	private RowSet runQuery(SqlConnection connection) throws HgException {
		// For a single Row, each field is published under its full name in the subquery session's
		// variables; for a RowSet group nothing is published.
		if (row instanceof Row) {
			Row r = (Row) row;
			for (int i = 0; i < r.fieldSize(); i++) {
				String fn = r.fullFieldNameAt(i);
				query.session.variables.put(fn, r.get(fn));
			}
		}
		query.execute(connection);
		return ValueConverter.toRowSet(query.result);
	}

	/**
	 * Constant value of the condition, or null when it depends on the row.
	 */
	private Boolean constantValue() throws HgException {
		if (!prepared) {
			prepare();
		}
		// Short-circuits the way evaluate does: a constant true part decides OR and a constant
		// false part decides AND even when other parts depend on the row; otherwise every part
		// must be constant.
		if (kind == KIND_OR || kind == KIND_AND || kind == KIND_NOT) {
			boolean all = true;
			for (int i = 0; i < parts.size(); i++) {
				Boolean b = ((Condition) parts.get(i)).constantValue();
				if (b == null) {
					all = false;
				} else if (kind == KIND_OR && b.booleanValue()) {
					return Boolean.TRUE;
				} else if (kind == KIND_AND && !b.booleanValue()) {
					return Boolean.FALSE;
				}
			}
			if (!all) {
				return null;
			}
		} else {
			// A leaf is constant only with no subquery and all expressions constant.
			if (query != null) {
				return null;
			}
			for (int i = 0; i < exprs.size(); i++) {
				if (!((SqlExpression) exprs.get(i)).isConstant()) {
					return null;
				}
			}
		}
		// The result is computed by evaluating with no connection and the current row.
		return Boolean.valueOf(evaluate(null));
	}

	public boolean isAlwaysTrue() throws HgException {
		return Boolean.TRUE.equals(constantValue());
	}

	/**
	 * Like isAlwaysTrue, this is false both for a variable condition and for the opposite
	 * constant.
	 */
	public boolean isAlwaysFalse() throws HgException {
		return Boolean.FALSE.equals(constantValue());
	}

	/**
	 * Gathers the distinct column names the condition refers to.
	 */
	public void setChildren(ArrayList al) throws HgException {
		if (!prepared) {
			prepare();
		}
		// Descends into sub-conditions, operand expressions and the subquery alike.
		for (int i = 0; i < parts.size(); i++) {
			((Condition) parts.get(i)).setChildren(al);
		}
		for (int i = 0; i < exprs.size(); i++) {
			((SqlExpression) exprs.get(i)).setChildren(al);
		}
		if (query != null) {
			query.setChildren(al);
		}
	}

	/**
	 * Adds the names of the columns that a top-level AND chain compares with a constant, the
	 * ones an index can serve.
	 */
	public void collectIndexNames(ArrayList names) throws HgException {
		if (!prepared) {
			prepare();
		}
		// Only AND nodes are descended, so columns under an OR or NOT are not collected; "A=1 AND
		// 2<B" adds A and B, taking the name from the column expression's cursor.
		if (kind == KIND_AND) {
			for (int i = 0; i < parts.size(); i++) {
				((Condition) parts.get(i)).collectIndexNames(names);
			}
		} else if (kind == KIND_COMPARE && !negate) {
			SqlExpression e1 = (SqlExpression) exprs.get(0);
			SqlExpression e2 = (SqlExpression) exprs.get(1);
			if (e1.kind == SqlExpression.KIND_COLUMN && e2.isConstant()) {
				names.add(((String) e1.cursor).toUpperCase());
			} else if (e2.kind == SqlExpression.KIND_COLUMN && e1.isConstant()) {
				names.add(((String) e2.cursor).toUpperCase());
			}
		}
	}

	public ArrayList getChildren(SqlConnection connection) throws HgException {
		if (!prepared) {
			prepare();
		}
		// Sub-conditions come first, then expressions; the subquery is not included.
		ArrayList l = new ArrayList(parts);
		l.addAll(exprs);
		return l;
	}

	/**
	 * Lets a condition run as a statement: result holds the Boolean and maxLength 16 is the
	 * BOOLEAN code that typeCode gives.
	 */
	public void execute(SqlConnection connection) throws HgException {
		super.execute(connection);
		result = Boolean.valueOf(evaluate(connection));
		maxLength = 16;
		minLength = 3;
	}
}
