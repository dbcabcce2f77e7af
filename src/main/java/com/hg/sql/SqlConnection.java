/*
 * Represents one session on a SqlContext. It resolves table, sequence and procedure names through
 * synonyms, the user's default schema and a PUBLIC fallback, then hands queries and updates to the
 * database. SQL text runs either through a multi-statement Session or through a single
 * SqlStatement cached on the database, and the outcome is kept in result and resultCode. The
 * transaction methods walk every schema of the database except SYS, guided by transactionState.
 * handleRequest serves browser commands and keeps query results in openResults so that later
 * fetch_rows calls can page through them.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.Messages;
import com.hg.util.Request;
import com.hg.util.SysMgr;
import com.hg.util.ValueConverter;
import com.hg.util.XmlResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 系统数据库的一次会话连接.
 * 
 * 
 */
public class SqlConnection {

	/**
	 * 虚拟连接的ID.
	 */
	public static final String NULL_CONN_ID = "nullConnId";

	/**
	 * 连接ID.
	 */
	public String connId;

	/**
	 * 所属数据库.
	 */
	public SqlContext database;

	/**
	 * 用户身份.
	 */
	public User session;

	/**
	 * 开始时间.
	 */
	public String timestamp = DateUtil.now();

	/**
	 * 客户端主机地址.
	 */
	public String host = "127.0.0.1";

	/**
	 * 默认的输出数据集.
	 */
	public RowSet defaultRowSet;

	public HashMap statementCache = new HashMap();

	/**
	 * 定时任务表.
	 */
	public TableBlock formatter;

	/**
	 * 线程级的缓存变量表.
	 */
	private static ThreadLocal threadVars = null;

	/**
	 * 最后执行结果的返回码或返回类型.
	 */
	public int resultCode = -5;

	/**
	 * 最后执行结果值.
	 */
	public Object result;

	/**
	 * 全局事务提交设置.
	 */
	private static boolean autoCommitDefault = true;

	/**
	 * 是否自动提交事务.
	 */
	private boolean autoCommit;

	/**
	 * 事务状态为空闲.
	 */
	public final static int STATE_IDLE = 0;

	/**
	 * 事务状态为开始.
	 */
	public final static int STATE_BEGUN = 1;

	/**
	 * 事务状态为各数据模式已开启事务.
	 */
	public final static int STATE_COMMITTED = 2;

	/**
	 * 当前事务状态.
	 */
	private int transactionState = STATE_IDLE;

	/**
	 * 连接是否关闭.
	 */
	private boolean closed = false;

	static {
		// Runs once when the class loads, so autoCommitDefault already holds the db.autoCommit
		// property before any constructor copies it; a later loadSettings call affects only
		// connections built afterwards.
		loadSettings();
	}

	/**
	 * 增加定时任务, 由连接的任务表按时计算.
	 * 
	 * @param funcExp
	 *            要计算的表达式
	 * @param startTime
	 *            第一次执行时间
	 * @param period
	 *            重复间隔(秒), 0 只执行一次
	 * @return 任务编号
	 */
	public String formatValue(String funcExp, Date startTime, long period) {
		// The task table is created on the first scheduled expression and is cancelled again by
		// close.
		if (formatter == null) {
			formatter = new TableBlock(this);
		}
		return formatter.format(funcExp, startTime, period);
	}

	/**
	 * 获取数据类型编码.
	 * 
	 * @param type
	 * @return
	 */
	public int getTypeCode(String type) {
		// Type codes come from the task table, so -1 is returned until at least one task has been
		// scheduled.
		if (formatter != null) {
			return formatter.typeCode(type);
		} else {
			return -1;
		}
	}

	/**
	 * 获取当前线程缓存的变量表, 不会自动清除.
	 * 
	 * @return
	 */
	private static HashMap getThreadVars() {
		// Each thread gets its own HashMap, created on first access and never removed, so values
		// persist for the life of the thread.
		if (threadVars == null) {
			threadVars = new ThreadLocal();
		}
		HashMap result = (HashMap) threadVars.get();
		if (result == null) {
			result = new HashMap();
			threadVars.set(result);
		}
		return result;
	}

	public static Object getThreadVar(String key) throws HgException {
		return getThreadVars().get(key);
	}

	public static void setThreadVar(String key, Object o) throws HgException {
		// A null or empty-string value deletes the key instead of storing it, so getThreadVar
		// afterwards returns null in both cases.
		if (o == null || o.equals("")) {
			getThreadVars().remove(key);
		} else {
			getThreadVars().put(key, o);
		}
	}

	/**
	 * 构造函数.
	 */
	public SqlConnection() {
		// Every connection starts with a default row set holding the single column OUTPUT.
		ArrayList fields = new ArrayList();
		Field firstField = new Field("OUTPUT");
		fields.add(firstField);
		defaultRowSet = new RowSet(fields);
	}

	/**
	 * 构造函数.
	 * 
	 * @param db
	 *            连接的数据库
	 * @param user
	 *            用户身份信息
	 */
	public SqlConnection(SqlContext db, User user) {
		this();
		// Builds the id from the database id and the identity hash in upper-case hex; for example,
		// db.id 3 and hash 0x1a2b give "3@1A2B".
		connId = new StringBuffer(String.valueOf(db.id)).append("@").append(Integer.toHexString(hashCode()).toUpperCase()).toString();
		database = db;
		session = user;
		// Copies the global default at construction time, so later changes to the default leave
		// existing connections unchanged.
		autoCommit = autoCommitDefault;
	}

	/**
	 * 获取用户空间名.
	 * 
	 * @param userName
	 * @return
	 */
	public String resolveName(String userName) {
		// An empty name stands for the session's default schema; other names are returned
		// unchanged.
		if (userName.equals("")) {
			return session.defaultSchema;
		} else {
			return userName;
		}
	}

	/**
	 * 查找数据模式.
	 * 
	 * @param userName
	 * @return
	 * @throws HgException
	 */
	public Schema getSchema(String userName) throws HgException {
		Schema result = null;
		// The tracer gets the first chance to supply the schema; the database is asked only when
		// the tracer is absent or returns null.
		if (tracer != null) {
			result = tracer.find(userName);
		}
		if (result == null) {
			result = database.getSchema(resolveName(userName));
		}
		return result;
	}

	public SqlDataset getTable(String userName, String tableName) throws HgException {
		// Synonyms are resolved first. The PUBLIC fallback is tried only when the caller gave no
		// schema, and if it fails too the original exception is rethrown.
		String[] bit = resolveSynonym(userName, tableName);
		try {
			return getSchema(bit[0]).getTable(bit[1]);
		} catch (HgException hge) {
			if (userName.length() == 0) {
				// 尝试在PUBLIC空间中查找
				try {
					return getSchema("PUBLIC").getTable(bit[1]);
				} catch (HgException e) {
					throw hge;
				}
			} else {
				throw hge;
			}
		}
	}

	public SequenceDef getSequence(String userName, String tableName) throws HgException {
		// Follows the same synonym and PUBLIC fallback pattern as getTable, but for sequences.
		String[] bit = resolveSynonym(userName, tableName);
		try {
			return getSchema(bit[0]).getSequence(bit[1]);
		} catch (HgException hge) {
			if (userName.length() == 0) {
				// 尝试在PUBLIC空间中查找
				try {
					return getSchema("PUBLIC").getSequence(bit[1]);
				} catch (HgException e) {
					throw hge;
				}
			} else {
				throw hge;
			}
		}
	}

	/**
	 * 返回一个只有瞬时引用的数据集.
	 * 
	 * @param userName
	 * @param tableName
	 * @param fields
	 * @param resultName
	 * @return
	 * @throws HgException
	 */
	public RowSet queryRows(String userName, String tableName, ArrayList fields, String resultName) throws HgException {
		// resolveOwner turns an empty owner into an explicit schema before the database sees it.
		String[] bit = resolveOwner(userName, tableName);
		return database.queryRows(this, bit[0], bit[1], fields, resultName, null);
	}

	private String[] resolveOwner(String userName, String tableName) throws HgException {
		String[] bit = resolveSynonym(userName, tableName);
		// Only an empty owner is resolved: the table is verified in the default schema, then in
		// PUBLIC. For example, with userName "" and table T existing only in PUBLIC, bit becomes
		// {"PUBLIC","T"}. A non-empty owner passes through unverified.
		if (bit[0].length() == 0) {
			try {
				getSchema(bit[0]).verify(bit[1]);
				// Replaces the empty name with the session's default schema, so the database
				// receives an explicit owner.
				bit[0] = resolveName(userName);
			} catch (HgException hge) {
				try {
					getSchema("PUBLIC").verify(bit[1]);
					bit[0] = "PUBLIC";
				} catch (HgException e) {
					throw hge;
				}
			}
		}
		return bit;
	}

	public RowSet queryRows(String userName, String tableName, ArrayList fieldlist, String resultName, Condition where) throws HgException {
		String[] bit = resolveOwner(userName, tableName);
		return database.queryRows(this, bit[0], bit[1], fieldlist, resultName, where);
	}

	public int executeUpdate(String userName, String tableName, HashMap params) throws HgException {
		String[] bit = resolveOwner(userName, tableName);
		return database.executeUpdate(this, bit[0], bit[1], params);
	}

	public int fetchInto(String userName, String tableName, RowSet rows) throws HgException {
		String[] bit = resolveOwner(userName, tableName);
		database.fetchInto(this, bit[0], bit[1], rows);
		// Returns the size of the supplied set after the database has filled it.
		return rows.size();
	}

	public int executeUpdate(String userName, String tableName, Condition where) throws HgException {
		String[] bit = resolveOwner(userName, tableName);
		return database.executeUpdate(this, bit[0], bit[1], where);
	}

	public int executeUpdate(String userName, String tableName, HashMap params, Condition where) throws HgException {
		String[] bit = resolveOwner(userName, tableName);
		return database.executeUpdate(this, bit[0], bit[1], params, where);
	}

	/**
	 * 找到SYNONYM实体的名字表达(含命名空间前缀).
	 * 
	 * @param userName
	 *            命名空间
	 * @param tableName
	 *            用户在该命名空间中拥有版本的SYNONYM实体名
	 * @return 返回含命名空间的实体名
	 */
	public String[] resolveSynonym(String userName, String tableName) throws HgException {
		// Defaults to the names as given. Only one synonym level is followed, so a synonym that
		// targets another synonym is not resolved further.
		String[] result = new String[] { userName, tableName };
		SynonymDef actual = (SynonymDef) getSchema(userName).synonyms.get(tableName);
		// PUBLIC synonyms are consulted only when no schema was named and the default schema has
		// no matching synonym.
		if (actual == null && userName.length() == 0) {
			actual = (SynonymDef) getSchema("PUBLIC").synonyms.get(tableName);
		}
		if (actual != null) {
			result[0] = actual.targetSchema;
			result[1] = actual.targetName;
		}
		return result;
	}

	public void execute(String sql) throws HgException {
		executeStatement(sql, null);
	}

	/**
	 * 执行SQL语句.
	 * 
	 * @param sql
	 *            SQL命令文字
	 * @param params
	 *            传递给表达式的变量表
	 * @throws HgException
	 */
	public void executeStatement(String sql, Session params) throws HgException {
		// A closed connection rejects all further SQL with the conn.1 message.
		if (closed) {
			throw new HgException(Messages.get("conn.1", new String[] { connId }));
		}
		Log.info(sql);
		String[] cmds = ArgSplitter.splitStatements(sql);
		// 空语句也应视为成功执行
		if (cmds.length > 0) {
			// Several statements, or supplied variables, go through a Session that parses the
			// whole sql text rather than the split pieces.
			if (cmds.length > 1 || params != null) {
				Session stat = new Session(params);
				stat.statements = ArgSplitter.parse(stat, sql);
				try {
					stat.execute(this);
				} catch (HgException e) {
					// These two marker messages end a script early and are not treated as errors;
					// the session's result is still collected.
					if (e.getMessage().equals("$SYS_SQL_RETURN$") || e.getMessage().equals("$SYS_SQL_EXIT$")) {
						// ignore the exit
					} else {
						throw e;
					}
				}
				result = stat.result;
				resultCode = stat.maxLength;
			} else {
				// A single statement is looked up in the database-wide cache by its exact text.
				// Only SELECT statements are stored, so other kinds are parsed on every call.
				SqlStatement statement = database.getCachedStatement(cmds[0]);
				if (statement != null) {
					statement.execute(this);
				} else {
					statement = new SqlStatement(new Session(null), cmds[0]);
					statement.implicitSelect = true;
					statement.execute(this);
					if (statement.kind == SqlStatement.KIND_SELECT) {
						database.statements.put(cmds[0], statement);
					}
				}
				result = statement.result;
				resultCode = statement.maxLength;
				// Clears the result on the statement so that a cached statement object does not
				// keep this run's value; the connection keeps its own reference.
				statement.result = null;
			}
		} else {
			// Empty or whitespace-only text counts as success, with an empty result and code 12.
			result = "";
			resultCode = 12;
		}
	}

	public RowSet query(String sql, Session params) throws HgException {
		executeStatement(sql, params);
		return ValueConverter.toRowSet(result);
	}

	public RowSet query(String sql) throws HgException {
		return query(sql, null);
	}

	public int executeForInt(String sql) throws HgException {
		execute(sql);
		// Expects the result to be a String holding an integer; anything else raises
		// ClassCastException or NumberFormatException.
		return Integer.parseInt((String) result);
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean value) throws HgException {
		// All pending work is rolled back whenever the current setting is true, whatever the new
		// value is.
		if (autoCommit) {
			rollbackAll();
		}
		autoCommit = value;
	}

	public void beginTransaction() throws HgException {
		// A half-begun transaction is rolled back so that the begin restarts from IDLE. When the
		// state is already COMMITTED nothing happens, so repeated calls do no further work.
		if (transactionState == STATE_BEGUN) {
			rollback();
		}
		if (transactionState == STATE_IDLE) {
			transactionState = STATE_BEGUN;
			Iterator ns = database.schemas.keySet().iterator();
			String name;
			while (ns.hasNext()) {
				name = (String) ns.next();
				// The SYS schema is skipped in every transaction loop.
				if (!name.equals("SYS")) {
					((Schema) database.schemas.get(name)).begin(this);
				}
			}
			// Here COMMITTED means every non-SYS schema has begun. If a schema's begin throws, the
			// state stays BEGUN.
			transactionState = STATE_COMMITTED;
		}
	}

	public void rollback() throws HgException {
		if (transactionState != STATE_IDLE) {
			Iterator ns = database.schemas.keySet().iterator();
			String name;
			while (ns.hasNext()) {
				name = (String) ns.next();
				if (!name.equals("SYS")) {
					((Schema) database.schemas.get(name)).rollback(this);
				}
			}
			transactionState = STATE_IDLE;
		}
	}

	public void commit() throws HgException {
		try {
			// Commit first makes sure every schema has begun; a failure there rolls back and
			// rethrows. If a schema's commit throws, the state stays COMMITTED.
			beginTransaction();
		} catch (HgException hge) {
			rollback();
			throw hge;
		}
		Iterator ns = database.schemas.keySet().iterator();
		String name;
		while (ns.hasNext()) {
			name = (String) ns.next();
			if (!name.equals("SYS")) {
				((Schema) database.schemas.get(name)).commit(this);
			}
		}
		transactionState = STATE_IDLE;
	}

	/**
	 * 回滚当前事务并让各数据模式回滚本连接的全部事务.
	 * 
	 * @throws HgException
	 */
	public void rollbackAll() throws HgException {
		// The current transaction is rolled back first, then each schema drops all of this
		// connection's transactions.
		rollback();
		Iterator ns = database.schemas.keySet().iterator();
		String name;
		while (ns.hasNext()) {
			name = (String) ns.next();
			if (!name.equals("SYS")) {
				((Schema) database.schemas.get(name)).rollbackAll(this);
			}
		}
	}

	/**
	 * 退出当前会话.
	 * 
	 * @throws HgException
	 */
	public void close() throws HgException {
		// closed is set last, so if any earlier step throws, the connection still accepts SQL.
		if (tracer != null) {
			tracer.stop();
		}
		if (formatter != null) {
			formatter.cancel();
		}
		rollbackAll();
		result = null;
		database.release(this);
		closed = true;
	}

	private HashMap openResults = new HashMap();

	/**
	 * 处理浏览器端的访问请求.
	 * 
	 * @param req
	 * @return
	 */
	public XmlResponse handleRequest(Request req) {
		String action = req.cmd;
		XmlResponse resp = new XmlResponse();
		try {
			if (action.equals("execute")) {
				execute(req.getStringValue("sql"));
				// With code 9001 the result is cast to RowSet and registered like a query result;
				// for any other code the result's text is returned.
				if (resultCode == 9001) {
					resp.set("res_type", String.valueOf(9001));
					RowSet rs = (RowSet) result;
					fillResultMeta(rs, resp);
				} else {
					resp.set("res_type", String.valueOf(resultCode));
					resp.set("res", result.toString());
				}
			} else if (action.equals("query")) {
				RowSet rs = query(req.getStringValue("sql"));
				fillResultMeta(rs, resp);
			} else if (action.equals("fetch_rows")) {
				String id = req.getStringValue("resid");
				// Copies the rows from offset up to offset+count, stopping at the end. For
				// example, with 25 rows, offset 20 and count 10, rows 20 to 24 are copied. An
				// unknown resid fails inside the catch below.
				int offset = Integer.parseInt(req.getStringValue("offset"));
				int count = Integer.parseInt(req.getStringValue("count"));
				RowSet rs = (RowSet) openResults.get(id);
				RowSet data = new RowSet(rs.cloneFields());
				for (int i = offset; i < offset + count && i < rs.size(); ++i) {
					data.add(rs.get(i));
				}
				resp.set("rowset", data);
			} else if (action.equals("close_res")) {
				// Unknown actions fall through and still report success.
				openResults.remove(req.getStringValue("resid"));
			}
			resp.success = true;
		} catch (Exception hge) {
			resp.success = false;
			resp.errMsg = hge.getMessage();
			resp.causeMsg = HgException.getStackTraceMsg(hge);
		}
		return resp;
	}

	private void fillResultMeta(RowSet rs, XmlResponse resp) throws HgException {
		// Results are keyed by their hash code and kept until close_res; two sets with equal hash
		// codes replace each other.
		openResults.put(String.valueOf(rs.hashCode()), rs);
		ArrayList fieldlist = new ArrayList();
		// The metadata holds one row per column, giving its name and its type code as text.
		fieldlist.add(new Field("fname", 12));
		fieldlist.add(new Field("ftype", -5));
		RowSet meta = new RowSet(fieldlist);
		for (int i = 0; i < rs.fieldSize(); ++i) {
			Field field = rs.fieldAt(i);
			Row item = meta.add();
			item.set("fname", field.name);
			item.set("ftype", String.valueOf(field.type));
		}
		resp.set("resid", String.valueOf(rs.hashCode()));
		resp.set("count", String.valueOf(rs.size()));
		resp.set("fields", meta);
	}

	/**
	 * 通过名字调用函数.
	 * 
	 * @param callStack
	 * @param name
	 * @return
	 */
	public Object callFunction(Session callStack, String name) throws HgException {
		return "0";
	}

	public boolean checkAccess(String userName, String tableName) {
		boolean result = true;
		try {
			// Names ending in "@" pass without a check, and a trailing "$" is stripped. Any
			// failure while resolving yields false.
			if (!tableName.endsWith("@")) {
				if (tableName.endsWith("$")) {
					tableName = tableName.substring(0, tableName.length() - 1);
				}
				resolveOwner(userName, tableName);
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static String getConnId(SqlConnection connection, String type) {
		// A null connection or the SYS type maps to the shared NULL_CONN_ID.
		if (connection != null && !type.equals("SYS")) {
			return connection.connId;
		} else {
			return NULL_CONN_ID;
		}
	}

	public static void loadSettings() {
		// The current default serves as the fallback when the property is absent.
		autoCommitDefault = ValueConverter.toBoolean(SysMgr.getProperty("db.autoCommit", String.valueOf(autoCommitDefault)));
	}

	/**
	 * 稍后执行.
	 * 
	 * @param sql
	 * @throws HgException
	 */
	public void executeLater(String sql) throws HgException {
		// The engine is created on first use, and each call compiles more SQL into it for later
		// execution.
		if (taskScheduler == null) {
			taskScheduler = new ExecutionEngine(this);
		}
		taskScheduler.compile(sql);
	}

	/**
	 * 未执行的任务列表.
	 */
	public ExecutionEngine taskScheduler;

	/**
	 * 定位过程.
	 * 
	 * @param name
	 * @return
	 * @throws HgException
	 */
	public CachedLookup getProcedure(String name) throws HgException {
		// Unlike getTable, the PUBLIC fallback is tried even when the name carries an explicit
		// schema.
		String[] bit = resolveSynonym(ArgSplitter.schemaPart(name), ArgSplitter.namePart(name));
		CachedLookup result;
		try {
			result = getSchema(bit[0]).getLookup(bit[1]);
		} catch (HgException hge) {
			// 尝试在PUBLIC空间中查找
			try {
				result = getSchema("PUBLIC").getLookup(bit[1]);
				bit[0] = "PUBLIC";
			} catch (HgException e) {
				throw hge;
			}
		}
		return result;
	}

	/**
	 * 通过名字调用过程.
	 * 
	 * @param name
	 * @param param
	 * @return
	 * @throws HgException
	 */
	public Object callProcedure(String name, String param) throws HgException {
		// Resolves the procedure, then runs its lookup with this connection and the given
		// parameter.
		return getProcedure(name).lookup(this, param);
	}

	/**
	 * 跟踪器.
	 */
	public Tracer tracer;
}
