/*
 * Holds a database's shared state, such as schemas by name, per-connection sessions and
 * transactions and a statement cache, and routes query, insert, delete and update calls to the
 * Schema registered under a name. Those calls all go through getSchema, which throws when the name
 * is absent, so they fail before reaching any data. Most definition and administration methods
 * throw an HgException at once through unsupported, and the user, role and setting getters return
 * null.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.ValueCache;

import java.util.ArrayList;
import java.util.HashMap;

public class SqlContext {

	public String databaseName;
	public String id = "";
	public String name = "";
	public String location = "";
	public DirectoryTree directory;
	public DirectoryTree directoryManager;
	/**
	 * Keyed by connection id; release removes a connection's entry.
	 */
	public HashMap sessions = new HashMap();
	public HashMap statements = new HashMap();
	public HashMap cache = new HashMap();
	/**
	 * Schemas by name; getTables returns this same map and getSchema reads from it.
	 */
	public HashMap schemas = new HashMap();
	/**
	 * Created on the first getCachedStatement call.
	 */
	public ValueCache sqlCache;
	/**
	 * Keyed by connection id; releaseTransaction removes a connection's entry.
	 */
	public HashMap transactions = new HashMap();
	public TableBlock cursorFactory;
	public CommentManager comments;
	public DirectoryTree directories;

	/**
	 * Returns the schema map itself, so changes made through it affect later lookups.
	 */
	public HashMap getTables() {
		return schemas;
	}

	public HashMap getCache() {
		return cache;
	}

	/**
	 * Size limit and miss handling are set only when the cache is first created; later calls reuse
	 * it as is.
	 */
	public SqlStatement getCachedStatement(String stmtText) throws HgException {
		if (sqlCache == null) {
			sqlCache = new ValueCache();
			sqlCache.loadOnMiss = false;
			sqlCache.maxSize = 100;
		}
		return (SqlStatement) sqlCache.lookup(stmtText);
	}

	/**
	 * Same as the six-argument form with no Condition object.
	 */
	public RowSet queryRows(SqlConnection conn, String tableName, String alias, ArrayList fields, String where)
			throws HgException {
		return queryRows(conn, tableName, alias, fields, where, null);
	}

	public RowSet queryRows(SqlConnection conn, String tableName, String alias, ArrayList fields, String where,
			Condition condition) throws HgException {
		// tableName is used as the schema key; the filtering itself is done by the Schema.
		return getSchema(tableName).queryFiltered(conn, alias, fields, where, condition);
	}

	/**
	 * Overloads differ by arguments: this one, with a value map and no Condition, calls the
	 * schema's insertRow and returns its count.
	 */
	public int executeUpdate(SqlConnection conn, String tableName, String where, HashMap values) throws HgException {
		Schema schema = getSchema(tableName);
		int count = schema.insertRow(conn, where, values);
		return count;
	}

	/**
	 * Passes the caller's row set and alias to the schema's insertRows.
	 */
	public void fetchInto(SqlConnection conn, String tableName, String alias, RowSet empty) throws HgException {
		Schema schema = getSchema(tableName);
		schema.insertRows(conn, alias, empty);
	}

	/**
	 * A Condition with no value map calls the schema's deleteRows and returns its count.
	 */
	public int executeUpdate(SqlConnection conn, String tableName, String where, Condition condition) throws HgException {
		Schema schema = getSchema(tableName);
		int count = schema.deleteRows(conn, where, condition);
		return count;
	}

	/**
	 * Value map plus Condition calls the schema's updateRowsWhere and returns its count.
	 */
	public int executeUpdate(SqlConnection conn, String tableName, String where, HashMap values, Condition condition)
			throws HgException {
		Schema schema = getSchema(tableName);
		int count = schema.updateRowsWhere(conn, where, values, condition);
		return count;
	}

	/**
	 * An absent name, or one mapped to null, throws the db.1 message with the name filled in.
	 */
	public Schema getSchema(String tableName) throws HgException {
		Object temp = getTables().get(tableName);
		if (temp != null) {
			return (Schema) temp;
		} else {
			throw new HgException(Messages.formatMessage("db.1", new String[] { tableName }));
		}
	}

	/**
	 * A dot after the first character splits the name at the first dot, e.g. s.t.c gives schema s
	 * and table t.c; a name with no dot, or one starting with a dot such as .t, is looked up whole
	 * in the schema stored under an empty key.
	 */
	public SqlDataset getColumn(String ds) throws HgException {
		if (ds.indexOf(".") > 0) {
			String schema = ds.substring(0, ds.indexOf("."));
			String tableCol = ds.substring(ds.indexOf(".") + 1);
			return getSchema(schema).getTable(tableCol);
		}
		return getSchema("").getTable(ds);
	}

	/**
	 * Always null; no role lookup is done.
	 */
	public Role getRole(String tableName) throws HgException {
		return null;
	}

	/**
	 * Throws through unsupported, as most methods below do, before changing any state.
	 */
	public void dropTable(String tableName) throws HgException {
		unsupported();
	}

	public void createTable(String newTableObj) throws HgException {
		unsupported();
	}

	public void truncateTable(String tableObj) throws HgException {
		unsupported();
	}

	/**
	 * Always null; no user lookup is done.
	 */
	public User getUser(String firstId) throws HgException {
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

	/**
	 * Grant, revoke and data-copy methods in this group also throw at once.
	 */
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

	/**
	 * Row-level bulk operations taking a SqlDataset throw as well; only the executeUpdate and
	 * queryRows overloads above reach a Schema.
	 */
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

	/**
	 * Always null for any setting name.
	 */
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
	 * Removes only the map entry for this connection id; an absent id is ignored.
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
	 * findSchema, findUser and findRole return exactly what getSchema, getUser and getRole give,
	 * including the exception for an unknown schema.
	 */
	public Schema findSchema(String name) throws HgException {
		return getSchema(name);
	}

	public User findUser(String name) throws HgException {
		return getUser(name);
	}

	public Role findRole(String name) throws HgException {
		return getRole(name);
	}

	/**
	 * Ends the connection's open transaction and forgets it.
	 */
	public void release(SqlConnection conn) throws HgException {
		// Removes the transaction entry, then the session entry, both by connId; neither fails
		// when the id is absent.
		releaseTransaction(conn);
		sessions.remove(conn.connId);
	}

	/**
	 * Schema, user and role administration below all throws through unsupported.
	 */
	public void createSchema(String schemaName, HashMap options) throws HgException {
		unsupported();
	}

	public void alterSchema(String schemaName, HashMap options) throws HgException {
		unsupported();
	}

	public void dropSchema(String schemaName, boolean fully) throws HgException {
		unsupported();
	}

	public void createUser(String userName, HashMap options) throws HgException {
		unsupported();
	}

	public void alterUser(String userName, HashMap options) throws HgException {
		unsupported();
	}

	public void dropUser(String userName) throws HgException {
		unsupported();
	}

	public void createRole(String roleName) throws HgException {
		unsupported();
	}

	public void dropRole(String roleName) throws HgException {
		unsupported();
	}

	/**
	 * Role and privilege grants and revokes throw as well.
	 */
	public void grantRoles(String[] users, String[] roles) throws HgException {
		unsupported();
	}

	public void grantRights(String[] roles, String privilege, String condition, boolean append) throws HgException {
		unsupported();
	}

	public void grantRightsToUsers(String[] users, String privilege, String condition, boolean append) throws HgException {
		unsupported();
	}

	public void revokeRolesFromUsers(String[] users, String[] roles) throws HgException {
		unsupported();
	}

	public void revokePrivilegesFromRoles(String[] roles, String[] privileges) throws HgException {
		unsupported();
	}

	public void revokePrivilegesFromUsers(String[] users, String[] privileges) throws HgException {
		unsupported();
	}

	/**
	 * Schema-qualified definition methods for tables, views, sequences, procedures, triggers,
	 * indexes, synonyms, dictionaries and entities all throw; several share names with forms above
	 * but take a schema name first.
	 */
	public void createTable(String schemaName, String tableName, ArrayList columns, HashMap options) throws HgException {
		unsupported();
	}

	public void dropTable(String schemaName, String tableName, boolean fully) throws HgException {
		unsupported();
	}

	public void setTableOptions(String schemaName, String tableName, HashMap options) throws HgException {
		unsupported();
	}

	public void reloadTable(String schemaName, String tableName) throws HgException {
		unsupported();
	}

	public void addColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
		unsupported();
	}

	public void dropColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
		unsupported();
	}

	public void modifyColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
		unsupported();
	}

	/**
	 * System column and constraint changes on a SqlDataset throw too.
	 */
	public void addSystemColumns(SqlDataset table, ArrayList columns) throws HgException {
		unsupported();
	}

	public void dropSystemColumns(SqlDataset table, ArrayList columns) throws HgException {
		unsupported();
	}

	public void setConstraintsEnabled(SqlDataset table, String[] constraintNames, boolean enabled) throws HgException {
		unsupported();
	}

	public void createView(String schemaName, String viewName, ArrayList columns, HashMap options) throws HgException {
		unsupported();
	}

	public void alterView(String schemaName, String viewName, HashMap options) throws HgException {
		unsupported();
	}

	public void dropView(String schemaName, String viewName) throws HgException {
		unsupported();
	}

	public void createSequence(String schemaName, String sequenceName, HashMap options) throws HgException {
		unsupported();
	}

	public void dropSequence(String schemaName, String sequenceName) throws HgException {
		unsupported();
	}

	public void createProcedure(String schemaName, String procedureName, ArrayList params, HashMap options) throws HgException {
		unsupported();
	}

	public void dropProcedure(String schemaName, String procedureName) throws HgException {
		unsupported();
	}

	public void createTrigger(String schemaName, String triggerName, HashMap options) throws HgException {
		unsupported();
	}

	public void dropTrigger(String schemaName, String triggerName) throws HgException {
		unsupported();
	}

	public void createIndex(String schemaName, String indexName, ArrayList columns, HashMap options) throws HgException {
		unsupported();
	}

	public void dropIndex(String schemaName, String indexName) throws HgException {
		unsupported();
	}

	public void createSynonym(String schemaName, SynonymDef synonym) throws HgException {
		unsupported();
	}

	public void dropSynonym(String schemaName, String synonymName) throws HgException {
		unsupported();
	}

	public void createDictionary(String schemaName, String dictionaryName, HashMap options) throws HgException {
		unsupported();
	}

	public void alterDictionary(String schemaName, String dictionaryName, HashMap options) throws HgException {
		unsupported();
	}

	public void dropDictionary(String schemaName, String dictionaryName) throws HgException {
		unsupported();
	}

	/**
	 * Entity, attribute and relation methods throw like the rest.
	 */
	public void createEntity(String schemaName, String entityName, ArrayList columns, HashMap options) throws HgException {
		unsupported();
	}

	public void setEntityOptions(String schemaName, String entityName, HashMap options) throws HgException {
		unsupported();
	}

	public void addAttributes(String schemaName, String entityName, ArrayList columns) throws HgException {
		unsupported();
	}

	public void dropAttributes(String schemaName, String entityName, ArrayList columns) throws HgException {
		unsupported();
	}

	public void modifyAttributes(String schemaName, String entityName, ArrayList columns) throws HgException {
		unsupported();
	}

	public void addRelation(String schemaName, String entityName, String relationName, String target) throws HgException {
		unsupported();
	}

	public void dropRelations(String schemaName, String entityName, String[] relations) throws HgException {
		unsupported();
	}

	public void dropEntity(String schemaName, String entityName) throws HgException {
		unsupported();
	}

	/**
	 * Single exception path for every unsupported operation, always with the same fixed message.
	 */
	private void unsupported() throws HgException {
		throw new HgException("不支持");
	}

}
