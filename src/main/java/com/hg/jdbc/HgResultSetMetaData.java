/*
 * Answers JDBC column questions from a list of Field objects, one per column in 1-based order.
 * Each per-column method goes through field(), which checks the index and picks the entry, then
 * reads its name, type code, notnull flag or seq. Precision, scale and Java class are chosen from
 * the type code by fixed tables. Table, schema and catalog names are always empty, and every
 * column reports itself read-only.
 */
package com.hg.jdbc;

import com.hg.data.DbTypes;
import com.hg.data.Field;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Column descriptions of a result set, read from its list of com.hg.data.Field (name and
 * java.sql.Types code).
 */
public class HgResultSetMetaData implements ResultSetMetaData {
	/**
	 * Field objects in column order, so column n is element n-1; the list is kept as passed in.
	 */
	private ArrayList fields;

	public HgResultSetMetaData(ArrayList fields) {
		this.fields = fields;
	}

	/**
	 * Maps a 1-based JDBC column number to its Field, so every method below fails the same way on
	 * a bad index: with 3 columns, column 3 returns element 2, and column 0 or 4 throws
	 * SQLException.
	 */
	private Field field(int column) throws SQLException {
		if (column < 1 || column > fields.size())
			throw new SQLException("列序号" + column + "超出范围");
		return (Field) fields.get(column - 1);
	}

	public int getColumnCount() throws SQLException {
		return fields.size();
	}

	/**
	 * A column counts as auto-increment only when its Field names a non-empty sequence; null and
	 * empty both give false.
	 */
	public boolean isAutoIncrement(int column) throws SQLException {
		return field(column).seq != null && field(column).seq.length() > 0;
	}

	/**
	 * Only CHAR, VARCHAR, LONGVARCHAR and CLOB report case sensitivity; numbers, dates and every
	 * other type give false.
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		return isText(field(column).type);
	}

	public boolean isSearchable(int column) throws SQLException {
		return true;
	}

	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	public int isNullable(int column) throws SQLException {
		// columnNullableUnknown is never returned; the notnull flag alone decides.
		return field(column).notnull ? columnNoNulls : columnNullable;
	}

	public boolean isSigned(int column) throws SQLException {
		return isNumber(field(column).type);
	}

	/**
	 * Display size reuses the precision table, so VARCHAR or any unlisted type reports
	 * Integer.MAX_VALUE.
	 */
	public int getColumnDisplaySize(int column) throws SQLException {
		return getPrecision(column);
	}

	public String getColumnLabel(int column) throws SQLException {
		return field(column).name;
	}

	public String getColumnName(int column) throws SQLException {
		return field(column).name;
	}

	public String getSchemaName(int column) throws SQLException {
		return "";
	}

	/**
	 * Integer types get the digit count of their largest value (TINYINT 127 gives 3, INTEGER
	 * 2147483647 gives 10). Floating and decimal types get a fixed 17. Dates get the length of
	 * their text form (DATE yyyy-mm-dd is 10, TIME hh:mm:ss is 8). Any other type, text included,
	 * gets Integer.MAX_VALUE because no length is stored.
	 */
	public int getPrecision(int column) throws SQLException {
		switch (field(column).type) {
		case Types.BIT:
		case Types.BOOLEAN:
			return 1;
		case Types.TINYINT:
			return 3;
		case Types.SMALLINT:
			return 5;
		case Types.INTEGER:
			return 10;
		case Types.BIGINT:
			return 19;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return 17;
		case Types.DATE:
			return 10;
		case Types.TIME:
			return 8;
		case Types.TIMESTAMP:
			return 19;
		default:
			return Integer.MAX_VALUE;
		}
	}

	public int getScale(int column) throws SQLException {
		// Scale is a fixed 6 for the five floating and decimal types and 0 otherwise, since the
		// Field keeps no scale of its own.
		int type = field(column).type;
		return (type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL || type == Types.NUMERIC || type == Types.DECIMAL) ? 6 : 0;
	}

	public String getTableName(int column) throws SQLException {
		return "";
	}

	public String getCatalogName(int column) throws SQLException {
		return "";
	}

	public int getColumnType(int column) throws SQLException {
		return field(column).type;
	}

	public String getColumnTypeName(int column) throws SQLException {
		return DbTypes.getTypeStr(field(column).type);
	}

	public boolean isReadOnly(int column) throws SQLException {
		return true;
	}

	public boolean isWritable(int column) throws SQLException {
		return false;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	/**
	 * Uses the same groups as getPrecision: TINYINT and SMALLINT widen to Integer, every floating
	 * or decimal type maps to Double, and any other code, such as VARCHAR or CLOB, is reported as
	 * String.
	 */
	public String getColumnClassName(int column) throws SQLException {
		switch (field(column).type) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.class.getName();
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.class.getName();
		case Types.BIGINT:
			return Long.class.getName();
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return Double.class.getName();
		case Types.DATE:
			return java.sql.Date.class.getName();
		case Types.TIME:
			return java.sql.Time.class.getName();
		case Types.TIMESTAMP:
			return java.sql.Timestamp.class.getName();
		default:
			return String.class.getName();
		}
	}

	public Object unwrap(Class iface) throws SQLException {
		return null;
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return false;
	}

	/**
	 * Covers the nine integer, floating and decimal codes; BIT and BOOLEAN are not counted as
	 * signed.
	 */
	private static boolean isNumber(int type) {
		return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT
				|| type == Types.FLOAT || type == Types.REAL || type == Types.DOUBLE || type == Types.NUMERIC
				|| type == Types.DECIMAL;
	}

	private static boolean isText(int type) {
		return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB;
	}
}
