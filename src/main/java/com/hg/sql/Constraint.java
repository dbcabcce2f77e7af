package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * A named table constraint that can be switched off; checkRow throws when a row breaks it.
 */
public abstract class Constraint {
	/**
	 * Used as the constraint's identifier; parseDefinitions fills it with a generated name when
	 * the SQL gives none.
	 */
	public String name;
	public boolean enabled = true;

	public Constraint(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	public abstract void checkRow(SqlConnection conn, Row row) throws HgException;

	/**
	 * Reads the constraints of a CREATE TABLE column list: column options PRIMARY KEY, UNIQUE,
	 * CHECK (cond), REFERENCES t [(col)], and items [CONSTRAINT name] PRIMARY KEY (cols), UNIQUE
	 * (cols), FOREIGN KEY (cols) REFERENCES t [(cols)] [ON DELETE SET NULL], CHECK (cond). Primary
	 * key columns of fields are marked not null. Unnamed constraints are named t_PRIMARYn, t_UNIQUEn,
	 * t_CHECKn and t_FOREIGNn (n counts the constraints from 1, as CreateStatement names them).
	 * Foreign keys come back with refTable set (refColumns are the table's own columns,
	 * localColumns the parent's, null when not given) and no tables attached.
	 */
	public static ArrayList parseDefinitions(String text, String tableName, ArrayList fields) throws HgException {
		// n in the generated names is the constraint's position across all kinds, not per kind.
		// For example, a CHECK that follows a primary key and a unique constraint on table T
		// becomes T_CHECK3.
		ArrayList result = new ArrayList();
		String[] items = ArgSplitter.split(text, ',');
		for (int i = 0; i < items.length; i++) {
			String[] w = ArgSplitter.split(spaceParens(items[i]));
			if (w.length == 0) {
				continue;
			}
			// The first word alone decides, so a column whose name is one of these keywords is
			// read as a table constraint.
			if (isConstraintItem(items[i])) {
				int k = 0;
				String name = null;
				// A CONSTRAINT name moves the start of the constraint past the keyword and the
				// name.
				if (w[0].equals("CONSTRAINT") && w.length > 1) {
					name = w[1];
					k = 2;
				}
				k = parseOne(w, k, name, null, tableName, fields, result);
			} else {
				// a column: name, type, then options
				String name = null;
				// Starts at 2 to skip the column name and its type.
				for (int k = 2; k < w.length; k++) {
					if (w[k].equals("DEFAULT")) {
						// Skips the default value, assumed to be one word, so it is never taken
						// for a constraint keyword.
						k++;
					} else if (w[k].equals("CONSTRAINT") && k + 1 < w.length) {
						name = w[++k];
					} else {
						// When nothing is recognised, the word (for example NOT or NULL) is
						// skipped. After a constraint, the loop's k++ lands on the word after it,
						// and a CONSTRAINT name applies only to that one constraint.
						int next = parseOne(w, k, name, w[0], tableName, fields, result);
						if (next > k) {
							k = next - 1;
							name = null;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * True for a column list item that is a table constraint rather than a column.
	 */
	private static boolean isConstraintItem(String item) {
		String[] w = ArgSplitter.split(spaceParens(item));
		return w.length > 0 && (w[0].equals("CONSTRAINT") || w[0].equals("PRIMARY") || w[0].equals("UNIQUE")
				|| w[0].equals("FOREIGN") || w[0].equals("CHECK"));
	}

	/**
	 * Parses one constraint starting at w[k]; column is the column it follows, or null for a
	 * table constraint. Returns the index after it, or k when w[k] starts no constraint.
	 */
	private static int parseOne(String[] w, int k, String name, String column, String tableName, ArrayList fields,
			ArrayList result) throws HgException {
		if (k >= w.length) {
			return k;
		}
		int n = result.size() + 1;
		if (w[k].equals("PRIMARY") && k + 1 < w.length && w[k + 1].equals("KEY")) {
			k += 2;
			// A table-level key reads its column list, and k++ moves past that list.
			String[] cols = column != null ? new String[] { column } : columnList(w, k++);
			for (int i = 0; i < cols.length; i++) {
				// Field names must match exactly. A null fields list only skips the not-null
				// marking.
				for (int j = 0; fields != null && j < fields.size(); j++) {
					Field f = (Field) fields.get(j);
					if (f.name.equals(cols[i])) {
						f.notnull = true;
					}
				}
			}
			result.add(new UniqueConstraint(name != null ? name : tableName + "_PRIMARY" + n, cols, true));
		} else if (w[k].equals("UNIQUE")) {
			k++;
			// Accepts both UNIQUE and UNIQUE KEY.
			if (k < w.length && w[k].equals("KEY")) {
				k++;
			}
			String[] cols = column != null ? new String[] { column } : columnList(w, k++);
			result.add(new UniqueConstraint(name != null ? name : tableName + "_UNIQUE" + n, cols, true));
		} else if (w[k].equals("CHECK") && k + 1 < w.length) {
			// Only one outer pair of parentheses is stripped. A CHECK with no following word adds
			// nothing and leaves k unchanged.
			String cond = w[k + 1].trim();
			if (cond.startsWith("(") && cond.endsWith(")")) {
				cond = cond.substring(1, cond.length() - 1);
			}
			result.add(new CheckConstraint(name != null ? name : tableName + "_CHECK" + n, cond, true));
			k += 2;
		} else if ((w[k].equals("FOREIGN") && column == null) || (w[k].equals("REFERENCES") && column != null)) {
			ForeignKey fk = new ForeignKey(name != null ? name : tableName + "_FOREIGN" + n, true);
			if (column != null) {
				fk.refColumns = new String[] { column };
			} else {
				// The second word is taken to be KEY without checking it.
				k += 2; // FOREIGN KEY
				fk.refColumns = columnList(w, k++);
				if (k >= w.length || !w[k].equals("REFERENCES")) {
					throw new HgException(com.hg.util.Messages.getMessage("parser.1", new String[] { "REFERENCES" }));
				}
			}
			// Moves past REFERENCES onto the parent table name.
			k++;
			if (k >= w.length) {
				throw new HgException(com.hg.util.Messages.getMessage("parser.1", new String[] { "REFERENCES" }));
			}
			fk.refTable = w[k++];
			if (k < w.length && w[k].startsWith("(")) {
				fk.localColumns = columnList(w, k++);
			}
			// ON DELETE SET NULL clears the children's keys; the default cascades
			if (k + 3 < w.length && w[k].equals("ON") && w[k + 2].equals("SET") && w[k + 3].equals("NULL")) {
				fk.cascade = false;
				// Consumes ON, its action word, SET and NULL; w[k + 1] is not compared.
				k += 4;
			} else if (k + 2 < w.length && w[k].equals("ON") && w[k + 2].equals("CASCADE")) {
				k += 3;
			}
			result.add(fk);
		}
		return k;
	}

	private static String[] columnList(String[] w, int k) throws HgException {
		// The list must be a single word that starts with '(' and ends with ')'. "(A, B)" gives
		// {"A", "B"}.
		if (k >= w.length || !w[k].startsWith("(") || !w[k].endsWith(")")) {
			throw new HgException(com.hg.util.Messages.getMessage("parser.1", new String[] { "(" }));
		}
		String[] cols = ArgSplitter.split(w[k].substring(1, w[k].length() - 1), ',');
		for (int i = 0; i < cols.length; i++) {
			cols[i] = cols[i].trim();
		}
		return cols;
	}

	/**
	 * Puts a space before each '(' outside quotes and brackets, so "KEY(A)" splits as "KEY (A)".
	 */
	private static String spaceParens(String s) {
		StringBuffer sb = new StringBuffer();
		boolean quoted = false;
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each quote flips the state, so a doubled quote inside a literal leaves it unchanged.
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				// Only outermost parentheses get a space, so "CHECK(F(A)>0)" becomes "CHECK
				// (F(A)>0)" and the condition stays one word.
				if (depth == 0) {
					sb.append(' ');
				}
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
