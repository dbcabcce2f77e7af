/*
 * Answers JDBC metadata calls for a BaseConnection. Table, column and schema lookups run a SELECT
 * on the connection and copy every returned row into an in-memory RowSet of strings through query.
 * They then filter those rows in Java with the JDBC-style patterns of like and the type list of
 * isOneOf, adding the matches to a fresh RowSet built from a newRowSet column spec, which is
 * returned wrapped in an HgResultSet. Lookups with no backing data return the standard column
 * layout with no rows. Most other answers are constants; the URL, user and read-only flag come
 * from the connection, and the product version is queried anew on every call.
 */
package com.hg.jdbc;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.SqlWrapperException;
import com.hg.util.ValueConverter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Metadata of a connection to the virtual database. Tables, views and columns are read through
 * the connection from the system tables SYS.T_VIEW_DATASET and SYS.T_VIEW_DATASET_FIELD, so the
 * same class answers for local and network connections; subclasses only name the driver.
 */
public class BaseMetaData implements DatabaseMetaData {
	/**
	 * Every query, and the URL, user and read-only answers, go through this connection; it is set
	 * only by the constructor.
	 */
	protected BaseConnection connection;

	public BaseMetaData(BaseConnection c) {
		this.connection = c;
	}

	public String getDriverName() throws SQLException {
		return "HG DRIVER";
	}

	public String getDriverVersion() throws SQLException {
		return "1.0";
	}

	public int getDriverMajorVersion() {
		return 1;
	}

	public int getDriverMinorVersion() {
		return 0;
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public String getURL() throws SQLException {
		return connection.url;
	}

	public String getUserName() throws SQLException {
		return connection.user;
	}

	public String getDatabaseProductName() throws SQLException {
		return "HGSQL";
	}

	public String getDatabaseProductVersion() throws SQLException {
		// Runs a query on each call and returns the first column of the first row, or "" when the
		// query returns no row; the result set is closed in finally even when reading it throws.
		ResultSet rs = connection.executeQuery("select version()");
		try {
			return rs.next() ? rs.getString(1) : "";
		} finally {
			rs.close();
		}
	}

	/**
	 * Each call queries the version again through getDatabaseProductVersion.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		return versionPart(0);
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return versionPart(1);
	}

	/**
	 * Splits the version on dots and converts part i, with 0 passed to ValueConverter.toInt as the
	 * fallback. For example "2.5.1" gives parts "2", "5" and "1", so the major version is 2 and
	 * the minor is 5; a version "3" with no dot has no part 1, so the minor version is 0.
	 */
	private int versionPart(int i) throws SQLException {
		String[] parts = getDatabaseProductVersion().split("\\.");
		return parts.length > i ? ValueConverter.toInt(parts[i], 0) : 0;
	}

	public int getJDBCMajorVersion() throws SQLException {
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 0;
	}

	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return true;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	public String getIdentifierQuoteString() throws SQLException {
		// A single space is the JDBC answer for a database that does not support quoting
		// identifiers.
		return " ";
	}

	/**
	 * Matches the escape that like handles: a backslash before '%' or '_' makes it literal.
	 */
	public String getSearchStringEscape() throws SQLException {
		return "\\";
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	/**
	 * getCatalogs returns no rows and every catalog column is filled with null, so this term never
	 * names anything a client can list.
	 */
	public String getCatalogTerm() throws SQLException {
		return "database";
	}

	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		return level == Connection.TRANSACTION_READ_COMMITTED;
	}

	/**
	 * Every result set type except TYPE_SCROLL_SENSITIVE is reported as supported.
	 */
	public boolean supportsResultSetType(int type) throws SQLException {
		return type != ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	/**
	 * Only read-only concurrency is accepted, and only for a type that supportsResultSetType
	 * accepts.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	/**
	 * sqlStateSQL is the DatabaseMetaData constant for SQL-standard SQLSTATE codes.
	 */
	public int getSQLStateType() throws SQLException {
		return sqlStateSQL;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	/**
	 * Tables and views of the system table SYS.T_VIEW_DATASET whose schema and name match the
	 * patterns ('%' and '_' as in LIKE; null matches all) and whose type is one of types.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		// Names without a type code become VARCHAR fields, so every column of this result is a
		// string column.
		RowSet res = newRowSet("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION");
		// The whole system table is read into memory, since the patterns are applied below in Java
		// and not in the SQL.
		RowSet sys = query("select F_DS_NAME, F_NAME, F_TYPE from SYS.T_VIEW_DATASET");
		try {
			for (int i = 0; i < sys.size(); i++) {
				Row r = sys.get(i);
				String schema = r.getString("F_DS_NAME", "");
				String name = r.getString("F_NAME", "");
				String type = r.getString("F_TYPE", "");
				// A row is kept only if all three tests pass. A null pattern or a null types array
				// accepts everything, and type names are compared ignoring case, so "table"
				// matches "TABLE".
				if (!like(schema, schemaPattern) || !like(name, tableNamePattern) || !isOneOf(type, types))
					continue;
				// Only the first five columns get values; the remaining five are left as a new row
				// holds them. TABLE_CAT is null because no catalogs are reported.
				addRow(res, new Object[] { null, schema, name, type, "" });
			}
		} catch (HgException e) {
			// Errors from adding rows are rethrown as SQLException subtypes with the original
			// message and stack text, so callers see only SQLException.
			throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
		}
		// The result keeps the rows in the order the system table query returned them; nothing
		// here sorts them.
		return new HgResultSet(res);
	}

	/**
	 * Columns of the system table SYS.T_VIEW_DATASET_FIELD, in their order within the table.
	 */
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		// ":4" gives a Types.INTEGER field and ":5" a Types.SMALLINT field; names without a code
		// stay VARCHAR. The 24 columns follow the JDBC getColumns layout, and the value array
		// below must keep the same order.
		RowSet res = newRowSet("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:4,TYPE_NAME,COLUMN_SIZE:4,BUFFER_LENGTH:4,DECIMAL_DIGITS:4,NUM_PREC_RADIX:4,NULLABLE:4,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:4,SQL_DATETIME_SUB:4,CHAR_OCTET_LENGTH:4,ORDINAL_POSITION:4,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:5,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN");
		// Like getTables, this reads every field row and filters in Java, so one call costs a full
		// read of the system table whatever the patterns.
		RowSet sys = query("select F_DS_NAME, F_SET_NAME, F_NAME, F_TYPE, F_SEQUENCE, F_NOTNULL, F_ORDER from SYS.T_VIEW_DATASET_FIELD");
		try {
			for (int i = 0; i < sys.size(); i++) {
				Row r = sys.get(i);
				String schema = r.getString("F_DS_NAME", "");
				String table = r.getString("F_SET_NAME", "");
				String name = r.getString("F_NAME", "");
				if (!like(schema, schemaPattern) || !like(table, tableNamePattern) || !like(name, columnNamePattern))
					continue;
				// F_TYPE is read as a java.sql.Types code, with Types.VARCHAR passed to
				// ValueConverter.toInt as the fallback; DbTypes.getTypeStr turns that code into
				// TYPE_NAME.
				int type = ValueConverter.toInt(r.getString("F_TYPE", ""), Types.VARCHAR);
				boolean notnull = ValueConverter.toBoolean(r.getString("F_NOTNULL", "false"));
				// A non-empty F_SEQUENCE is what marks the column as auto-incremented in
				// IS_AUTOINCREMENT.
				String seq = r.getString("F_SEQUENCE", "");
				// Values by position: NUM_PREC_RADIX is always 10 and F_NOTNULL drives both
				// NULLABLE and IS_NULLABLE. ORDINAL_POSITION is F_ORDER plus 1 because JDBC counts
				// columns from 1, so F_ORDER "0" is reported as 1. Size, digits and scope columns
				// are null.
				addRow(res, new Object[] { null, schema, table, name, new Integer(type), DbTypes.getTypeStr(type),
						null, null, null, new Integer(10), new Integer(notnull ? columnNoNulls : columnNullable), "", null,
						null, null, null, new Integer(ValueConverter.toInt(r.getString("F_ORDER", "0"), 0) + 1),
						notnull ? "NO" : "YES", null, null, null, null, seq.length() > 0 ? "YES" : "NO", "NO" });
			}
		} catch (HgException e) {
			throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
		}
		return new HgResultSet(res);
	}

	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	/**
	 * The schemas that hold at least one table or view.
	 */
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		// TABLE_CATALOG is left null in every row, matching the empty getCatalogs.
		RowSet res = newRowSet("TABLE_SCHEM,TABLE_CATALOG");
		RowSet sys = query("select F_DS_NAME from SYS.T_VIEW_DATASET");
		// Schemas already listed are skipped, so each name appears once, in the order of its first
		// table. The check uses equals, so names differing only in case are listed separately.
		ArrayList seen = new ArrayList();
		try {
			for (int i = 0; i < sys.size(); i++) {
				String schema = sys.get(i).getString("F_DS_NAME", "");
				if (seen.contains(schema) || !like(schema, schemaPattern))
					continue;
				seen.add(schema);
				addRow(res, new Object[] { schema, null });
			}
		} catch (HgException e) {
			throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
		}
		return new HgResultSet(res);
	}

	public ResultSet getCatalogs() throws SQLException {
		return emptyResult("TABLE_CAT");
	}

	public ResultSet getTableTypes() throws SQLException {
		// The two types that SYS.T_VIEW_DATASET rows are expected to carry in F_TYPE, and that
		// getTables filters on.
		RowSet res = newRowSet("TABLE_TYPE");
		addRow(res, new Object[] { "TABLE" });
		addRow(res, new Object[] { "VIEW" });
		return new HgResultSet(res);
	}

	/**
	 * The column types the engine knows.
	 */
	public ResultSet getTypeInfo() throws SQLException {
		// ":16" gives a Types.BOOLEAN field, used for the flag columns below.
		RowSet res = newRowSet("TYPE_NAME,DATA_TYPE:4,PRECISION:4,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE:5,CASE_SENSITIVE:16,SEARCHABLE:5,UNSIGNED_ATTRIBUTE:16,FIXED_PREC_SCALE:16,AUTO_INCREMENT:16,LOCAL_TYPE_NAME,MINIMUM_SCALE:5,MAXIMUM_SCALE:5,SQL_DATA_TYPE:4,SQL_DATETIME_SUB:4,NUM_PREC_RADIX:4");
		// One row is produced per code here, in this order; adding a type to the engine means
		// adding its code here for it to be listed.
		int[] types = { Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.CLOB, Types.BLOB };
		for (int i = 0; i < types.length; i++) {
			// Only the two text types get quote characters as literal prefix and suffix and are
			// reported case-sensitive. CREATE_PARAMS "length" is given for VARCHAR alone, and
			// every type reports radix 10 with PRECISION left null.
			boolean text = types[i] == Types.VARCHAR || types[i] == Types.CLOB;
			addRow(res, new Object[] { DbTypes.getTypeStr(types[i]), new Integer(types[i]), null, text ? "'" : null,
					text ? "'" : null, types[i] == Types.VARCHAR ? "length" : null, new Integer(typeNullable),
					Boolean.valueOf(text), new Integer(typeSearchable), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
					DbTypes.getTypeStr(types[i]), null, null, null, null, new Integer(10) });
		}
		return new HgResultSet(res);
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		// The empty result still carries the JDBC column names, so clients that read columns by
		// name or inspect the metadata get the layout they expect.
		return emptyResult("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,R1,R2,R3,REMARKS,PROCEDURE_TYPE:5,SPECIFIC_NAME");
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:5,PK_NAME");
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		// Imported keys, exported keys and cross references share one layout, so they share
		// KEY_COLUMNS.
		return emptyResult(KEY_COLUMNS);
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return emptyResult(KEY_COLUMNS);
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return emptyResult(KEY_COLUMNS);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException {
		return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE:16,INDEX_QUALIFIER,INDEX_NAME,TYPE:5,ORDINAL_POSITION:5,COLUMN_NAME,ASC_OR_DESC,CARDINALITY:-5,PAGES:-5,FILTER_CONDITION");
	}

	/**
	 * ":5" gives SMALLINT fields, the JDBC type of KEY_SEQ, the rule columns and DEFERRABILITY.
	 */
	private static final String KEY_COLUMNS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ:5,UPDATE_RULE:5,DELETE_RULE:5,FK_NAME,PK_NAME,DEFERRABILITY:5";

	// ---------------------------------------------------------------- helpers

	private RowSet query(String sql) throws SQLException {
		// The result set is closed in finally whether reading succeeds or fails.
		ResultSet rs = connection.executeQuery(sql);
		try {
			int n = rs.getMetaData().getColumnCount();
			// Every column becomes a VARCHAR field named by the result metadata, so callers look
			// values up by the column names of their own SELECT.
			ArrayList fields = new ArrayList();
			for (int i = 1; i <= n; i++)
				fields.add(new Field(rs.getMetaData().getColumnName(i), Types.VARCHAR));
			RowSet res = new RowSet(fields);
			while (rs.next()) {
				// Each value is read with getString whatever its SQL type; JDBC indexes from 1 and
				// Row.set from 0, hence i - 1.
				Row row = res.add();
				for (int i = 1; i <= n; i++)
					row.set(i - 1, rs.getString(i));
			}
			return res;
		} catch (HgException e) {
			throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
		} finally {
			rs.close();
		}
	}

	/**
	 * columns: comma-separated names, each optionally ":typeCode" (VARCHAR when left out).
	 */
	protected static RowSet newRowSet(String columns) {
		// Names are split on commas only, so no spaces may appear around them. For example
		// "DATA_TYPE:4,TYPE_NAME" gives a field DATA_TYPE with type code 4 (Types.INTEGER) and a
		// VARCHAR field TYPE_NAME.
		String[] names = columns.split(",");
		ArrayList fields = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			int p = names[i].indexOf(':');
			// p > 0 requires a non-empty name before the colon; an entry starting with ':' is kept
			// whole as a VARCHAR name. A code that is not an integer makes Integer.parseInt throw
			// NumberFormatException.
			if (p > 0)
				fields.add(new Field(names[i].substring(0, p), Integer.parseInt(names[i].substring(p + 1))));
			else
				fields.add(new Field(names[i], Types.VARCHAR));
		}
		return new RowSet(fields);
	}

	/**
	 * Values are set by position from column 0, so the array must follow the order of the spec
	 * string given to newRowSet; columns past the end of the array are not set.
	 */
	private static void addRow(RowSet rs, Object[] values) throws SQLException {
		try {
			Row row = rs.add();
			for (int i = 0; i < values.length; i++)
				row.set(i, values[i]);
		} catch (HgException e) {
			throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
		}
	}

	/**
	 * Protected so that subclasses can answer further lookups with a typed layout and no rows.
	 */
	protected ResultSet emptyResult(String columns) {
		return new HgResultSet(newRowSet(columns));
	}

	/**
	 * A null list accepts any value, but an empty array accepts none, because the loop then finds
	 * no match.
	 */
	private static boolean isOneOf(String value, String[] values) {
		if (values == null)
			return true;
		for (int i = 0; i < values.length; i++)
			if (value.equalsIgnoreCase(values[i]))
				return true;
		return false;
	}

	/**
	 * A JDBC search pattern: '%' any text, '_' one character, '\' escapes; case is ignored.
	 */
	static boolean like(String value, String pattern) {
		// Translates the pattern into a regular expression, one character at a time, quoting every
		// literal so regex metacharacters in names match only themselves. For example "T\_%"
		// becomes a quoted "T", a quoted "_" and ".*": it matches "T_ABC" but not "TXABC". A
		// trailing lone backslash has nothing to escape and is matched literally.
		if (pattern == null)
			return true;
		StringBuffer re = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length())
				re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else if (c == '%')
				re.append(".*");
			else if (c == '_')
				re.append('.');
			else
				re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		// DOTALL lets '%' and '_' match line breaks too, and matches requires the whole value to
		// fit, so "T%" does not match "AT1". A new Pattern is compiled on every call, which here
		// means once per system table row.
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(value).matches();
	}

	// ---------------------------------------------------------------- the remaining answers

public boolean allProceduresAreCallable() throws SQLException {
		return false;
	}

	/**
	 * Every answer from here to the end is a constant; none of them touches the connection or the
	 * system tables.
	 */
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	public boolean deletesAreDetected(int arg0) throws SQLException {
		return false;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	/**
	 * Like the key lookups, these lookups return only the column layout of their JDBC result, with
	 * no rows.
	 */
	public ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,ATTR_NAME,DATA_TYPE:4,ATTR_TYPE_NAME");
	}

	public ResultSet getBestRowIdentifier(String arg0, String arg1, String arg2, int arg3, boolean arg4) throws SQLException {
		return emptyResult("SCOPE:5,COLUMN_NAME,DATA_TYPE:4,TYPE_NAME,COLUMN_SIZE:4,BUFFER_LENGTH:4,DECIMAL_DIGITS:5,PSEUDO_COLUMN:5");
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		return emptyResult("NAME,MAX_LEN:4,DEFAULT_VALUE,DESCRIPTION");
	}

	public ResultSet getColumnPrivileges(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
	}

	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	public ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return emptyResult("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE:5,DATA_TYPE:4,TYPE_NAME");
	}

	public ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException {
		return emptyResult("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE:5,SPECIFIC_NAME");
	}

	/**
	 * In JDBC a maximum of 0 means there is no limit or the limit is not known; each limit below
	 * gives that answer.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public long getMaxLogicalLobSize() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	/**
	 * Empty function and keyword lists tell a client that no extra names are advertised.
	 */
	public String getNumericFunctions() throws SQLException {
		return "";
	}

	public ResultSet getProcedureColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return emptyResult("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:5,DATA_TYPE:4,TYPE_NAME");
	}

	public ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:4,COLUMN_SIZE:4");
	}

	public String getSQLKeywords() throws SQLException {
		return "";
	}

	public String getStringFunctions() throws SQLException {
		return "";
	}

	public ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException {
		return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,SUPERTABLE_NAME");
	}

	public ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException {
		return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME");
	}

	public String getSystemFunctions() throws SQLException {
		return "";
	}

	public ResultSet getTablePrivileges(String arg0, String arg1, String arg2) throws SQLException {
		return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
	}

	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	public ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException {
		return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE:4,REMARKS,BASE_TYPE:5");
	}

	public ResultSet getVersionColumns(String arg0, String arg1, String arg2) throws SQLException {
		return emptyResult("SCOPE:5,COLUMN_NAME,DATA_TYPE:4,TYPE_NAME,COLUMN_SIZE:4,BUFFER_LENGTH:4,DECIMAL_DIGITS:5,PSEUDO_COLUMN:5");
	}

	public boolean insertsAreDetected(int arg0) throws SQLException {
		return false;
	}

	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	/**
	 * Reports that this object wraps no other interface.
	 */
	public boolean isWrapperFor(Class arg0) throws SQLException {
		return false;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return false;
	}

	/**
	 * All four null-ordering answers are false, so a client learns nothing about where nulls sort.
	 */
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int arg0) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int arg0) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int arg0) throws SQLException {
		return false;
	}

	public boolean ownDeletesAreVisible(int arg0) throws SQLException {
		return false;
	}

	public boolean ownInsertsAreVisible(int arg0) throws SQLException {
		return false;
	}

	public boolean ownUpdatesAreVisible(int arg0) throws SQLException {
		return false;
	}

	/**
	 * Only storesUpperCaseIdentifiers and storesUpperCaseQuotedIdentifiers, further up, answer
	 * true; the lower and mixed case answers here are all false.
	 */
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	/**
	 * The grammar level reported is the minimum SQL grammar only, answered true further up; the
	 * ANSI-92 levels, core and extended grammar all answer false.
	 */
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsConvert() throws SQLException {
		return false;
	}

	public boolean supportsConvert(int arg0, int arg1) throws SQLException {
		return false;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return false;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return false;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return false;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return false;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return false;
	}

	/**
	 * supportsTransactions answers true further up; the finer transaction answers here are all
	 * false.
	 */
	public boolean supportsMultipleTransactions() throws SQLException {
		return false;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	public boolean supportsRefCursors() throws SQLException {
		return false;
	}

	public boolean supportsSavepoints() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	public boolean supportsSharding() throws SQLException {
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return false;
	}

	/**
	 * Both union answers are false, so a client is told that neither UNION nor UNION ALL may be
	 * used.
	 */
	public boolean supportsUnion() throws SQLException {
		return false;
	}

	public boolean supportsUnionAll() throws SQLException {
		return false;
	}

	public Object unwrap(Class arg0) throws SQLException {
		return null;
	}

	public boolean updatesAreDetected(int arg0) throws SQLException {
		return false;
	}

	/**
	 * Both file answers are false; paging RowSets to local files is not reported through metadata.
	 */
	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	public boolean usesLocalFiles() throws SQLException {
		return false;
	}
}
