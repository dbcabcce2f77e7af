package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.ValueCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the per-database maps. Every schema-changing or bulk-data method below throws the same
 * unsupported message, whatever its arguments.
 */
public class SqlContext {

	public String databaseName;
	public HashMap cache = new HashMap();
	public HashMap tables = new HashMap();
	public ValueCache connectionPool;
	public HashMap transactions = new HashMap();
	public TableBlock cursorFactory;
	public CommentManager schemaLoader;
	public DirectoryTree sqlDialect;

	public HashMap getTables() {
		return cache;
	}

	public HashMap getCache() {
		return tables;
	}

	/**
	 * The cache is created on first use with a limit of 100 entries. The key is the statement text
	 * exactly as given, so texts that differ only in spacing or case are separate entries.
	 */
	public SqlStatement getConnection(String stmtText) throws HgException {
		if (connectionPool == null) {
			connectionPool = new ValueCache();
			connectionPool.loadOnMiss = false;
			connectionPool.maxSize = 100;
		}
		return (SqlStatement) connectionPool.lookup(stmtText);
	}

	public RowSet queryRows(SqlConnection conn, String tableName, String alias, ArrayList fields, String where)
			throws HgException {
		// Same as the filtered query, with no extra condition.
		return queryRowsFiltered(conn, tableName, alias, fields, where, null);
	}

	public RowSet queryRowsFiltered(SqlConnection conn, String tableName, String alias, ArrayList fields, String where,
			Condition condition) throws HgException {
		return getTable(tableName).queryFiltered(conn, alias, fields, where, condition);
	}

	public int updateByMap(SqlConnection conn, String tableName, String where, HashMap values) throws HgException {
		Schema schema = getTable(tableName);
		int count = schema.updateRows(conn, where, values);
		return count;
	}

	public void insertRowSet(SqlConnection conn, String tableName, String alias, RowSet empty) throws HgException {
		Schema schema = getTable(tableName);
		schema.insertRows(conn, alias, empty);
	}

	public int countRows(SqlConnection conn, String tableName, String where, Condition condition) throws HgException {
		Schema schema = getTable(tableName);
		int count = schema.deleteRows(conn, where, condition);
		return count;
	}

	public int updateByMapFiltered(SqlConnection conn, String tableName, String where, HashMap values, Condition condition)
			throws HgException {
		Schema schema = getTable(tableName);
		int count = schema.updateRowsWhere(conn, where, values, condition);
		return count;
	}

	/**
	 * Never returns null. An unknown name throws message "db.1" formatted with that name.
	 */
	public Schema getTable(String tableName) throws HgException {
		Object temp = getTables().get(tableName);
		if (temp != null) {
			return (Schema) temp;
		} else {
			throw new HgException(Messages.formatMessage("db.1", new String[] { tableName }));
		}
	}

	/**
	 * The text before the first dot selects the schema, and the rest is passed to it. For example
	 * "s.t" gives schema "s" and "t". A name with no dot, or with a dot at position 0 such as
	 * ".t", goes unchanged to the schema registered under the empty name.
	 */
	public SqlDataset getColumn(String ds) throws HgException {
		if (ds.indexOf(".") > 0) {
			String schema = ds.substring(0, ds.indexOf("."));
			String tableCol = ds.substring(ds.indexOf(".") + 1);
			return getTable(schema).getTable(tableCol);
		}
		return getTable("").getTable(ds);
	}

	/**
	 * Always returns null, so callers must handle a null role.
	 */
	public Role getView(String tableName) throws HgException {
		return null;
	}

	public void dropTable(String tableName) throws HgException {
		unsupported();
	}

	public void createTable(String newTableObj) throws HgException {
		unsupported();
	}

	public void truncateTable(String tableObj) throws HgException {
		unsupported();
	}

	public User getTableSchema(String firstId) throws HgException {
		return null;
	}

	public void insertRow(String tableName, HashMap map) throws HgException {
		unsupported();
	}

	public void insertRows(String tableName, HashMap map) throws HgException {
		unsupported();
	}

	public void dropColumn(String tableName, String text) throws HgException {
		unsupported();
	}

	public void grantAccessWith(String string, String text2, ArrayList plist, HashMap options) throws HgException {
		unsupported();
	}

	public void dropTables(String[] tables, String[] options) throws HgException {
		unsupported();
	}

	public void updateTableRows(String tableName, String where, HashMap map2) throws HgException {
		unsupported();
	}

	public void dropIndex(String objName, String num, ArrayList opts) throws HgException {
		unsupported();
	}

	public void setTableFlag(String objName, boolean flag) throws HgException {
		unsupported();
	}

	public void alterTableSet(String text, HashMap alterOptions) throws HgException {
		unsupported();
	}

	public void createIndex(String name, HashMap indexOptions) throws HgException {
		unsupported();
	}

	public void createViewWith(String name, String sql, ArrayList options, HashMap index) throws HgException {
		unsupported();
	}

	public void grantAccess(String name, String sql) throws HgException {
		unsupported();
	}

	public void createTables(String[] options, String[] name) throws HgException {
		unsupported();
	}

	public void reindexTable(String name, String obj, HashMap options) throws HgException {
		unsupported();
	}

	public void createTrigger(String name, String obj, ArrayList options) throws HgException {
		unsupported();
	}

	public void renameTable(String name, String value) throws HgException {
		unsupported();
	}

	public void revokeAccessWith(String string, String text2, HashMap options) throws HgException {
		unsupported();
	}

	public void createSynonym(String comment, String sql, ArrayList options) throws HgException {
		unsupported();
	}

	public void renameTables(String[] cmd, String[] options) throws HgException {
		unsupported();
	}

	public void moveTableData(String[] options, String name, String obj, boolean flag) throws HgException {
		unsupported();
	}

	public void updateFromRows(SqlDataset obj, ArrayList options) throws HgException {
		unsupported();
	}

	public void insertFromRows(SqlDataset obj, ArrayList options) throws HgException {
		unsupported();
	}

	public void mergeRows(SqlDataset name, String[] options, boolean flag) throws HgException {
		unsupported();
	}

	public void replaceRows(String name, String value, HashMap keys) throws HgException {
		unsupported();
	}

	public void bindStatement(String name, SynonymDef value) throws HgException {
		unsupported();
	}

	public void lockTable(String text, String text2) throws HgException {
		unsupported();
	}

	public Object getSetting(String obj) throws HgException {
		return null;
	}

	public void unlockTableWith(String name, String sql, HashMap options) throws HgException {
		unsupported();
	}

	public void unlockTable(String name, String sql) throws HgException {
		unsupported();
	}

	public void updateTableRowsWith(String name, String sql, ArrayList fields, HashMap values) throws HgException {
		unsupported();
	}

	public void vacuumTable(String name, String text) throws HgException {
		unsupported();
	}

	public void analyzeColumns(String name, String text, ArrayList options) throws HgException {
		unsupported();
	}

	public void addColumns(String name, String text, ArrayList fieldList, HashMap options) throws HgException {
		unsupported();
	}

	public void alterColumn(String name, String text, HashMap options) throws HgException {
		unsupported();
	}

	public void copyColumn(String name, String col, String newTable, String newCol) throws HgException {
		unsupported();
	}

	public void copyColumns(String name, String col, String[] newTables) throws HgException {
		unsupported();
	}

	public void setColumnFlag(String name, String col, boolean flag) throws HgException {
		unsupported();
	}

	public void copyTableData(String[] tables, String name, String pos, boolean flag) throws HgException {
		unsupported();
	}

	public void copyTables(String[] map, String[] from) throws HgException {
		unsupported();
	}

	/**
	 * Removes the entry by connection id. Calling this for a connection with no entry changes
	 * nothing.
	 */
	public void releaseTransaction(SqlConnection conn) {
		transactions.remove(conn.connId);
	}

	public void analyzeTable(String name, String sobj) throws HgException {
		unsupported();
	}

	public void renameColumn(String name, String col) throws HgException {
		unsupported();
	}

	public void dropTrigger(String name, String col, ArrayList trList) throws HgException {
		unsupported();
	}

	public void renameTableWith(String name, String pos, HashMap options) throws HgException {
		unsupported();
	}

	public void createTableLike(String name, String col, ArrayList fieldList, HashMap options) throws HgException {
		unsupported();
	}

	public void createSequence(String name, String col, ArrayList options) throws HgException {
		unsupported();
	}

	public void revokeAccess(String name, String col) throws HgException {
		unsupported();
	}

	public void dropSynonym(String string, String text2, ArrayList options) throws HgException {
		unsupported();
	}

	/**
	 * Every unsupported operation throws this one message, so callers cannot tell which operation
	 * was refused.
	 */
	private void unsupported() throws HgException {
		throw new HgException("不支持");
	}

}
