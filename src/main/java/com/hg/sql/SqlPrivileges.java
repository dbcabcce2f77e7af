/*
 * Decides whether the session user of a connection may perform an operation by merging the user's
 * and the roles' stored grant conditions into one expression and evaluating it.
 * buildPrivilegeClause looks up a privilege code in each privileges map and joins the results with
 * OR, returning an empty string when no condition is to be applied. Each object check fills a
 * one-row map with the target's attributes, evaluates the merged condition against that row and
 * throws HgException when it is false. The row-level methods key the grant by a code ending in "@"
 * plus the table's qualified name and evaluate it against real data rows to reject, test or drop
 * them. Each method taking a connection does nothing, or reports permission, when that connection
 * is null.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.HashMap;

/**
 * 关于用户权限的一些常量和方法.
 */
public class SqlPrivileges {
	/**
	 * Privilege codes; buildPrivilegeClause uses the code it is given as the key into the user's
	 * and each role's privileges map, so a grant must be stored under exactly this string.
	 */
	public static final String CREATE_ROLE = "CREATE_ROLE";
	public static final String DROP_ROLE = "DROP_ROLE";
	public static final String GRANT_ROLE = "GRANT_ROLE";
	public static final String REVOKE_ROLE = "REVOKE_ROLE";

	public static final String CREATE_USER = "CREATE_USER";
	public static final String DROP_USER = "DROP_USER";
	public static final String ALTER_USER = "ALTER_USER";
	public static final String GRANT_USER = "GRANT_USER";
	public static final String REVOKE_USER = "REVOKE_USER";

	public static final String CREATE_SCHEMA = "CREATE_SCHEMA";
	public static final String DROP_SCHEMA = "DROP_SCHEMA";
	public static final String ALTER_SCHEMA = "ALTER_SCHEMA";
	public static final String EXECUTE_SCHEMA = "EXECUTE_SCHEMA";// 访问模式及模式中的所有对象

	public static final String CREATE_TABLE = "CREATE_TABLE";
	public static final String DROP_TABLE = "DROP_TABLE";
	public static final String ALTER_TABLE = "ALTER_TABLE";

	public static final String INSERT = "INSERT";
	public static final String DELETE = "DELETE";
	public static final String UPDATE = "UPDATE";
	public static final String SELECT = "SELECT";
	/**
	 * Row-level codes end in "@"; the row methods append the table's qualified name, and an "@"
	 * past the first character is what makes buildPrivilegeClause treat a missing grant as no
	 * restriction rather than as a denial.
	 */
	public static final String INSERT_ROW = "INSERT@";
	public static final String DELETE_ROW = "DELETE@";
	public static final String UPDATE_ROW = "UPDATE@";
	public static final String SELECT_ROW = "SELECT@";

	public static final String CREATE_VIEW = "CREATE_VIEW";
	public static final String DROP_VIEW = "DROP_VIEW";
	public static final String ALTER_VIEW = "ALTER_VIEW";

	public static final String CREATE_PROCEDURE = "CREATE_PROCEDURE";
	public static final String DROP_PROCEDURE = "DROP_PROCEDURE";
	public static final String EXECUTE_PROCEDURE = "EXECUTE_PROCEDURE"; //执行过程或函数的权限
	
	public static final String CREATE_SEQUENCE = "CREATE_SEQUENCE";
	public static final String DROP_SEQUENCE = "DROP_SEQUENCE";
	public static final String EXECUTE_SEQUENCE = "EXECUTE_SEQUENCE";

	public static final String CREATE_TRIGGER = "CREATE_TRIGGER";
	public static final String DROP_TRIGGER = "DROP_TRIGGER";
	
	public static final String CREATE_INDEX = "CREATE_INDEX";
	public static final String DROP_INDEX = "DROP_INDEX";
	
	public static final String CREATE_SYNONYM = "CREATE_SYNONYM";
	public static final String DROP_SYNONYM = "DROP_SYNONYM";
	
	public static final String CREATE_DIRECTORY = "CREATE_DIRECTORY";
	public static final String DROP_DIRECTORY = "DROP_DIRECTORY";
	public static final String ALTER_DIRECTORY = "ALTER_DIRECTORY";
	public static final String LIST_DIRECTORY = "LIST_DIRECTORY";
	
	public static final String CREATE_DICTIONARY = "CREATE_DICTIONARY";
	public static final String DROP_DICTIONARY = "DROP_DICTIONARY";
	public static final String ALTER_DICTIONARY = "ALTER_DICTIONARY";

	/**
	 * All three constants hold the same code "ENTITY", so whichever one is passed, the same stored
	 * grant is looked up.
	 */
	public static final String ENTITY_1 = "ENTITY";
	public static final String ENTITY_2 = "ENTITY";
	public static final String ENTITY_3 = "ENTITY";
	
	/**
	 * KILL_SESSION is the fixed code used by checkKillSessionPrivilege and COMMENT by
	 * checkCommentPrivilege; their callers pass no code.
	 */
	public static final String KILL_SESSION = "KILL_SESSION";
	public static final String COMMENT = "COMMENT";


	/**
	 * Returns the condition text for one privilege code, or "" when the caller should not evaluate
	 * any condition. The user's condition comes first, then one term per role in list order, each
	 * joined by " OR ".
	 */
	public static String buildPrivilegeClause(User u, String privilege) {
		StringBuffer clause = new StringBuffer();
		String uclause = (String) u.privileges.get(privilege);
		boolean clauseIsEmpty = true;
		// A missing or empty grant becomes the placeholder "1=2", which can never hold, so it adds
		// nothing to the OR but keeps the expression well formed.
		if (uclause == null || uclause.length() == 0) {
			uclause = "1=2";
			clauseIsEmpty = true;
		}
		else {
			clauseIsEmpty = false;
		}
		clause.append(uclause);
		for (int i = 0; i < u.roles.size(); i++) {
			Role r = (Role) u.roles.get(i);
			// Any role named "DBA" ends the merge at once with "", so every check passes for that
			// session whatever the other grants say.
			if (r.name.equals("DBA")) {
				return "";
			}
			String rclause = (String) r.privileges.get(privilege);
			if (rclause == null || rclause.length() == 0) {
				rclause = "1=2";
				//clauseIsEmpty 不变
			}
			else {
				clauseIsEmpty = false;
			}
			// Example: user grant "TABLE_NAME='T'", roles R1 with no grant and R2 with
			// "SCHEMA_NAME='S'" give "TABLE_NAME='T' OR 1=2 OR SCHEMA_NAME='S'", and clauseIsEmpty
			// becomes false.
			clause.append(" OR ").append(rclause);
		}
		if (clauseIsEmpty && privilege.indexOf("@") > 0) { //整表权限
			return "";
		}
		return clause.toString();
	}


		/**
		 *检查用户是否有某些权限. 
		 *@param conn 连接，用来获取条件表达式
		 *@param privilege 权限代码
		 *@param u 被操作的用户
		 */
		public static void checkUserPrivilege(SqlConnection conn, String privilege, User u)
			throws HgException {
			// Without a connection there is no session user, so the check is skipped and the call
			// returns normally.
			if (conn == null) {
				return;
			}
	
			// conn.session supplies the grants being tested; u is only the user being acted on,
			// and its name fills the evaluated row.
			String clause = buildPrivilegeClause(conn.session, privilege);
			// For a code without "@", the clause is empty only when the session holds a DBA role,
			// since every other path leaves at least "1=2" in it.
			if (clause.length() > 0) { //存在权限条件
				// The map carries the target's attributes as the single row the condition is
				// evaluated against.
				HashMap map = new HashMap();
				map.put("USER_NAME", u.name);
	
				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				// A false result throws message "privi.1", filled with a localized object label,
				// the target name and the privilege code.
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.user") + ":" + u.name,
								privilege }));
				}
			}
	
		}
	
		/**
		 *检查用户是否有某些权限.
		 *@param privilege 权限代码
		 */
		public static void checkRolePrivilege(SqlConnection conn, String privilege, Role r) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				map.put("ROLE_NAME", r.name);
	
				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.role") + ":" + r.name,
								privilege }));
				}
			}
	
			// This guard is reached only after the condition check has passed, so even a DBA
			// session, whose clause is empty, cannot drop the DBA role.
			if (r.name.equals("DBA") && privilege.equals(SqlPrivileges.DROP_ROLE)) {
				throw new HgException("不能删除DBA角色");
			}
		}	

		/**
		 *检查用户是否有某些权限.
		 *@param privilege 权限代码
		 */
		public static void checkSchemaPrivilege(SqlConnection conn, String privilege, Schema sc) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// Schema checks expose both the schema name and its type to the condition.
				map.put("SCHEMA_NAME", sc.name);
				map.put("SCHEMA_TYPE", sc.type);
	
				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.schema") + ":" + sc.name,
								privilege }));
				}
			}
		}	



		/**
		 *检查表权限.
		 *@param privilege 权限代码
		 */
		public static void checkTablePrivilege(SqlConnection conn, String privilege, SqlDataset ds) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// Table checks add the dataset's schema name and type and its table name, while
				// the error message shows the qualified name.
				map.put("SCHEMA_NAME", ds.schema.name);
				map.put("SCHEMA_TYPE", ds.schema.type);
				map.put("TABLE_NAME", ds.tableName);
	
				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.table") + ":" + ds.getQualifiedName(),
								privilege }));
				}
			}
	
		}	

		/**
		 *检查用户是否有某些权限.
		 *@param privilege 权限代码
		 */
		public static void checkViewPrivilege(SqlConnection conn, String privilege, ViewTable view) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// The view row has no schema type, unlike the table and schema rows, so a
				// condition naming SCHEMA_TYPE has no value to use here.
				map.put("SCHEMA_NAME", view.schema.name);
				map.put("VIEW_NAME", view.viewName);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.view") + ":" + view.schema.name+"."+view.viewName,
								privilege }));
				}
			}
		}	

		/**
		 *检查用户是否有某些权限.
		 *@param privilege 权限代码
		 */
		public static void checkProcedurePrivilege(SqlConnection conn, String privilege, 
		String schemaName, String procName) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// Procedure and function checks take plain names rather than an object; the same
				// code serves both, as noted for EXECUTE_PROCEDURE.
				map.put("SCHEMA_NAME", schemaName);
				map.put("PROC_NAME", procName);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.procedure") + ":" + schemaName+"."+procName,
								privilege }));
				}
			}
		}	
		
				/**
		 *检查用户是否有某些权限.
		 *@param privilege 权限代码
		 */
		public static void checkSequencePrivilege(SqlConnection conn, String privilege, 
		String schemaName, String seqName) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				map.put("SCHEMA_NAME", schemaName);
				map.put("SEQUENCE_NAME", seqName);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.sequence") + ":" + schemaName+"."+seqName,
								privilege }));
				}
			}
		}		
		
		/**
		 *检查用户是否有某些权限.
		 *@param privilege 权限代码
		 */
		public static void checkTriggerPrivilege(SqlConnection conn, String privilege, Trigger trigger) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// The trigger row includes the table it belongs to, but the error message shows
				// only schema and trigger name.
				map.put("SCHEMA_NAME", trigger.schema);
				map.put("TABLE_NAME", trigger.table);
				map.put("TRIGGER_NAME", trigger.name);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.trigger") + ":" + trigger.schema+"."+trigger.name,
								privilege }));
				}
			}
		}			
		
		/**
		 *检查结束会话权限.
		 *@param connId 要结束的连接标识
		 */
		public static void checkKillSessionPrivilege(SqlConnection conn, String connId) throws HgException {
			if (conn == null) {
				return;
			}
	
			// The code is fixed to KILL_SESSION and the row holds only the target connection id.
			String clause = buildPrivilegeClause(conn.session, KILL_SESSION);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				map.put("CONNID", connId);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.conn") + ":" + connId,
								"KILL SESSION"}));
				}
			}
		}		

		
		/**
		 *检查索引权限.
		 *@param privilege 权限代码
		 */
		public static void checkIndexPrivilege(SqlConnection conn, String privilege, IndexCandidate index) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// Index checks use the index's schema, table and name; the message omits the
				// table.
				map.put("SCHEMA_NAME", index.schema);
				map.put("TABLE_NAME", index.tableName);
				map.put("INDEX_NAME", index.name);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.index") + ":" + index.schema+"."+index.name,
								privilege}));
				}
			}
		}		

		/**
		 *检查同义词权限.
		 */
		public static void checkSynonymPrivilege(SqlConnection conn, String privilege, SynonymDef syn) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// Synonym checks pass the synonym's schema and its own name.
				map.put("SCHEMA_NAME", syn.schemaName);
				map.put("SYNONYM_NAME", syn.synonymName);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.synonym") + ":" + syn.schemaName+"."+syn.synonymName,
								privilege}));
				}
			}
		}	
			
		/**
		 *检查字典权限.
		 */
		public static void checkDictionaryPrivilege(SqlConnection conn, String privilege, 
		String schemaName, String dicName) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// Dictionary checks take the schema and dictionary names as plain strings.
				map.put("SCHEMA_NAME", schemaName);
				map.put("DIC_NAME", dicName);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.dictionary") + ":" + schemaName+"."+dicName,
								privilege}));
				}
			}
		}				
		
		/**
		 *检查实体类权限.
		 */
		public static void checkEntityPrivilege(SqlConnection conn, String privilege, 
		String schemaName, String entityName) throws HgException {
			if (conn == null) {
				return;
			}
	
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				// Entity checks take plain schema and entity names, like the dictionary check.
				map.put("SCHEMA_NAME", schemaName);
				map.put("ENTITY_NAME", entityName);

				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage(
							"privi.1",
							new String[] {
								Messages.getString("obj.entity") + ":" + schemaName+"."+entityName,
								privilege}));
				}
			}
		}					

		/**
		 *拒绝修改整个表或一些数据.
		 */
		public static void rejectTableRow(SqlConnection conn, String privilege, SqlDataset ds, Row row)
			throws HgException {
			if (conn == null) {
				return;
			}
			// The privilege key is the row prefix joined to the qualified table name, for example
			// "DELETE@" plus the table's qualified name. As in the check methods, a false condition
			// marks a row that must be rejected.
			String clause = buildPrivilegeClause(conn.session, privilege + ds.getQualifiedName());
			// For a row code the clause is empty either for a DBA session or when no user or role
			// grant exists for this table, and in both cases the row is accepted without
			// evaluation.
			if (clause.length() > 0) { //存在权限条件
				Condition cond = new Condition(null, clause);
				cond.row = row;
	
				// Only this one row is tested, and a row that fails throws with the row's text in
				// the message.
				if (!cond.evaluate(conn)) {
					throw new HgException(
						Messages.getMessage("privi.2", new String[] { ds.getQualifiedName(), row.toString()})); 
				}
			}
		}
		/**
		 *拒绝修改整个表或一些数据.
		 */
		public static void rejectTableRows(SqlConnection conn, String privilege, SqlDataset ds, RowSet rows)
			throws HgException {
			if (conn == null) {
				return;
			}
			String clause = buildPrivilegeClause(conn.session, privilege + ds.getQualifiedName());
			if (clause.length() > 0) { //存在权限条件
				// One Condition is reused and only its row is swapped on each pass; checking stops
				// at the first failing row, and an empty RowSet passes.
				Condition cond = new Condition(null, clause);
	
				for (int i = 0; i < rows.size(); i++) {
					cond.row = rows.get(i);
					if (!cond.evaluate(conn)) {
						throw new HgException(
							Messages.getMessage("privi.2", new String[] { ds.getQualifiedName(), rows.get(i).toString()})); 
					}
				}
			}
		}
	
		/**
		 *是否拥有对某一行的修改等权限.
		 */
		public static boolean hasTableRowPrivilege(SqlConnection conn, String privilege, SqlDataset ds, Row row)
			throws HgException {
	
			// Unlike the check methods, this one answers instead of throwing; a null connection
			// counts as permitted.
			if (conn == null) {
				return true;
			}
			String clause = buildPrivilegeClause(conn.session, privilege + ds.getQualifiedName());
			if (clause.length() > 0) { //存在权限条件
				Condition cond = new Condition(null, clause);
				cond.row = row;
				// As in the reject methods, a true result here means the row is permitted.
				return cond.evaluate(conn);
			}
			else {
				// No condition for this table, so any row is allowed.
				return true;
			}
		}	

		/**
		 *删除不能修改的行.
		 */
		public static void filterTableRows(SqlConnection conn, String privilege, SqlDataset ds, RowSet rows)
			throws HgException {
			if (conn == null) {
				return;
			}
			String clause = buildPrivilegeClause(conn.session, privilege + ds.getQualifiedName());
			if (clause.length() > 0) { //存在权限条件
				Condition cond = new Condition(null, clause);
	
				// Rows failing the condition are removed from the caller's RowSet in place, so the
				// caller sees only permitted rows afterwards.
				for (int i = 0; i < rows.size(); i++) {
					cond.row = rows.get(i);
					if (!cond.evaluate(conn)) {
						rows.remove(i);
						// Stepping back keeps the next row from being skipped: with rows a, b, c
						// and b failing at i=1, c moves to index 1, i goes back to 0, and the loop
						// increment tests c at 1.
						i--;
					}
				}
			}
		}		

		
		/**
		 *检查一个任意名称的权限.
		 */
		public static void checkNamePrivilege(SqlConnection conn, String privilege, String name) throws HgException {
			if (conn == null) {
				return;
			}
			// For names outside the object types above; the condition sees the value under NAME.
			String clause = buildPrivilegeClause(conn.session, privilege);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				map.put("NAME", name);
				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					// The message uses the bare name with no object-type label.
					throw new HgException(Messages.getMessage("privi.1", new String[] { name, privilege})); 
				}
			}		
		}
	
		/**
		 *针对注释的权限,
		 *@param name 注释信息关联的对象类型 OBJ_TYPE
		 *@param value 注释信息关联的对象名 OBJ_NAME
		 *@throws HgException
		 */
		public static void checkCommentPrivilege(SqlConnection conn, String name, String value) throws HgException {
			if (conn == null) {
				return;
			}
			// The code is fixed to COMMENT; the row carries the type and name of the object being
			// commented on.
			String clause = buildPrivilegeClause(conn.session, COMMENT);
			if (clause.length() > 0) { //存在权限条件
				HashMap map = new HashMap();
				map.put("OBJ_TYPE", name);
				map.put("OBJ_NAME", value);
				Condition cond = new Condition(null, clause);
	
				cond.row = new Row(map);
	
				if (!cond.evaluate(conn)) {
					// Uses message "privi.3", filled with the object type and name; the privilege
					// code is not shown.
					throw new HgException(Messages.getMessage("privi.3", new String[] { name, value})); 
				}
			}		
		}
}
