/*
 * Keeps a table's rows in memory and layers uncommitted changes over them, one set per connection.
 * Loaded rows are shared by all connections, while tempRows (new or changed rows) and pendingRows
 * (originals of changed or deleted rows) are kept per connection id from SqlConnection.getConnId.
 * Each write method checks privileges and writability, calls ensureLoaded, then runs triggers and
 * constraints. In MODE_DIRECT it hands rows straight to the storage hooks; otherwise it buffers
 * them for the connection. A null or auto-commit connection commits at once through commitRows,
 * which calls syncRows and rolls back on failure. Reads in select2 either query storage directly
 * or merge loaded rows, other connections' originals and the connection's own buffered rows, using
 * an IndexCandidate when one accepts the condition.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.Messages;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 数据集是带字段、约束及触发器定义的一组记录集.
 * 每个连接未提交的新增、修改和删除分别保存,提交或回滚时再写入存储.
 */
public class SqlDataset {
	/**
	 * The states map holds these values per connection. syncRows sets RUNNING while it writes, and
	 * commitRows or rollbackRows set FINISHED again. checkWritable rejects writes for any value
	 * other than FINISHED.
	 */
	private static final Integer INT_RUNNING = 1;
	private static final Integer INT_FINISHED = 0;
	public String tableName; // 表名
	public Schema schema;
	public ArrayList fields;  // 字段列表
	public String description = ""; // 数据集描述
	public boolean readOnly = false; // 是否是只读记录集
	/**
	 * Writes compare this with MODE_DIRECT, and syncRows/rollbackRows compare it with MODE_NONE.
	 * Any other value, such as MODE_CACHED, buffers rows per connection and writes them through
	 * persistRows/deleteRows/save.
	 */
	protected int mode; // 处理模式
	public final static int MODE_NONE = 0;
	public final static int MODE_CACHED = 1;
	public final static int MODE_DIRECT = 2;
	public ArrayList triggers = new ArrayList(); // Trigger对象列表,按定义的顺序执行
	public AutoIncrement autoIncrement; // 自增长列
	public ArrayList uniqueConstraints = new ArrayList(); // UniqueConstraint对象列表
	public ArrayList foreignKeys = new ArrayList(); // ForeignKey对象列表
	public ArrayList rules = new ArrayList(); // 引用这个表的ForeignKey,更新或删除时需要检查并级联处理
	public ArrayList checkConstraints = new ArrayList(); // CheckConstraint对象列表
	/**
	 * The key here is built from tableName, while tempRows, pendingRows and cache use keys built
	 * from getOwnerName().
	 */
	private HashMap states = new HashMap(); // 连接标识->状态
	/**
	 * tempRows and pendingRows stay null until ensureLoaded first runs. Each reload replaces both
	 * with empty maps, which drops every connection's uncommitted rows.
	 */
	private HashMap tempRows; // 连接标识->本连接新增或修改后的记录
	private HashMap pendingRows; // 连接标识->本连接修改或删除前的原记录
	/**
	 * This is null until ensureLoaded runs, and invalidateCache sets it back to null. Buffered
	 * updates and deletes remove rows from it, and commitRows appends the committing connection's
	 * temp rows.
	 */
	private RowSet rows; // 已加载的记录
	/**
	 * Holds per-connection snapshots built by loadRows. setCache(l, null) drops one connection's
	 * snapshot, and clearCaches, syncRows and invalidateCache empty the whole map.
	 */
	protected HashMap cache = new HashMap(); // 连接标识->缓冲的记录集
	public ArrayList indexes = new ArrayList(); // IndexCandidate对象列表

	/**
	 * 创建一组字段副本。它只复制字段的部分属性(name,type)
	 * 
	 * @return 字段副本列表
	 */
	public ArrayList copyFields() {
		// Each copy is built from name and type alone, so other Field properties such as seq or
		// notnull are not carried over. The returned list is new and holds new Field objects.
		ArrayList copied = new ArrayList();
		for (int i = 0; i < this.fields.size(); i++) {
			com.hg.data.Field oWithField = (com.hg.data.Field) this.fields.get(i);
			copied.add(new com.hg.data.Field(oWithField.name, oWithField.type));
		}
		return copied;
	}

	/**
	 * schema stays null, so getOwnerName returns "" and the dataset is not registered with any
	 * schema.
	 */
	public SqlDataset() {
		this.tableName = "";
		this.fields = new ArrayList();
	}

	/**
	 * Starts with an empty field list, which addFields can extend later.
	 */
	public SqlDataset(String sTableName, Schema oSchema) {
		this(sTableName, oSchema, new ArrayList());
	}

	/**
	 * oFields is kept by reference, not copied. When a schema is given, the dataset registers
	 * itself with it before any other setup.
	 */
	public SqlDataset(String sTableName, Schema oSchema, ArrayList oFields) {
		this.tableName = sTableName;
		this.schema = oSchema;
		this.fields = oFields;
		if (oSchema != null)
			oSchema.addDataset(this);
	}

	protected boolean isReadOnly() {
		// && binds tighter than ||, so this is true when the schema exists and is read-only, or
		// when this dataset's own readOnly flag is set.
		if (this.schema != null && this.schema.readOnly || this.readOnly)
			return true;
		else
			return false;
	}

	/**
	 * 记录集是否可写的前置条件判断
	 * 
	 * @param l
	 */
	private void checkWritable(SqlConnection l) throws HgException {
		// 只读记录集只有SYS下的表才可以写
		if (this.isReadOnly() && !this.getOwnerName().equals("SYS"))
			throw new HgException(Messages.getString("dataset.1"));
		// 只有当前事务结束，才可以进行update/insert/delete操作
		if (this.getState(l) != SqlDataset.INT_FINISHED)
			throw new HgException(Messages.getString("dataset.2"));
	}

	/**
	 * 为没有赋值但设置了序列的字段取序列的下一个值
	 * 
	 * @param l
	 *           当前连接
	 * @param oWithRow
	 *           行对象
	 */
	protected void fillSequences(SqlConnection l, com.hg.data.Row oWithRow) throws HgException {
		// A field takes a sequence value only when it names a sequence and the row's value is
		// empty. getString(name, "") makes a missing value count as empty. The connection must be
		// non-null, because l.getSchema is called.
		Field oF;
		for (int i = 0; i < this.fields.size(); i++) {
			oF = (Field) this.fields.get(i);
			if (oF.seq != null && oF.seq.length() > 0 && oWithRow.getString(oF.name, "").length() == 0) {
				// 序列名可以带有schema前缀
				String sSeqName = oF.seq;
				String sSeqSchema = "";
				// The split uses the first dot. For example, "S.SEQ1" gives schema "S" and
				// sequence "SEQ1", and "A.B.C" gives schema "A" and sequence "B.C". With no dot,
				// the schema part passed to getSchema stays "".
				if (sSeqName.indexOf(".") >= 0) {
					sSeqSchema = sSeqName.substring(0, sSeqName.indexOf("."));
					sSeqName = sSeqName.substring(sSeqName.indexOf(".") + 1);
				}
				// The sequence's next value is converted to the field's type before it is stored
				// in the row.
				oWithRow.set(oF.name,
						ValueConverter.convert(l.getSchema(sSeqSchema).getSequence(sSeqName).nextValue(), oF.type));
			}
		}
	}

	/**
	 * 把行中非空的值转换为字段的类型
	 */
	protected void convertRow(com.hg.data.Row oRow) throws HgException {
		// Fields and data are matched by position, and the loop stops at the shorter of the two.
		// With 3 fields and 2 data values, only positions 0 and 1 are converted. Null and "" are
		// left as they are, so fillSequences and the not-null checks still see them as empty.
		for (int i = 0; i < this.fields.size() && i < oRow.data.length; i++)
			if (oRow.data[i] != null && !"".equals(oRow.data[i]))
				oRow.set(i, ValueConverter.convert(oRow.data[i], ((Field) this.fields.get(i)).type));
	}

	/**
	 * 查询表格的所有记录
	 * 
	 * @param l
	 *           当前连接
	 * @return 记录集
	 */
	protected RowSet fetchAll(SqlConnection l) throws HgException {
		// Calls queryAll with an empty alias and no condition.
		return this.queryAll(l, "", null);
	}

	/**
	 * 查询表格的所有记录
	 * 
	 * @param l
	 *           当前连接
	 * @param sAlias
	 *           别名
	 * @param oCond
	 *           条件
	 * @return 记录集
	 */
	protected RowSet queryAll(SqlConnection l, String sAlias, Condition oCond) throws HgException {
		// QueryExecutor.aliasRows applies the alias and the condition to the rows returned by
		// fetchAll.
		return QueryExecutor.aliasRows(l, this.fetchAll(l), sAlias, oCond);
	}

	/**
	 * 保存新增或修改后的记录
	 * 
	 * @param l
	 *           当前连接
	 * @param oRows
	 *           需要保存的记录
	 */
	protected void persistRows(SqlConnection l, RowSet oRows) throws HgException {
	}

	/**
	 * 保存修改或删除前的原记录
	 * 
	 * @param l
	 *           当前连接
	 * @param oRows
	 *           原记录
	 */
	protected void deleteRows(SqlConnection l, RowSet oRows) throws HgException {
	}

	/**
	 * 直接模式下按条件删除记录
	 * 
	 * @param l
	 *           当前连接
	 * @param oCond
	 *           删除条件
	 */
	protected void onQuery(SqlConnection l, Condition oCond) throws HgException {
	}

	/**
	 * 直接模式下更新一条记录
	 */
	protected void onUpdateRow(SqlConnection oConn, com.hg.data.Row oOld, com.hg.data.Row oNew) throws HgException {
	}

	/**
	 * 保存所有记录
	 * 
	 * @param l
	 *           当前连接
	 * @param oRows
	 *           所有记录
	 */
	protected void persistAll(SqlConnection l, RowSet oRows) throws HgException {
	}

	/**
	 * Empty in this class. syncRows and rollbackRows call it last, after the per-row writes, in
	 * every mode except MODE_NONE.
	 */
	protected void save() throws HgException {
	}

	/**
	 * 加载当前连接可见的所有记录
	 * 
	 * @param l
	 *           当前连接
	 * @return RowSet类型的内容
	 */
	public RowSet loadRows(SqlConnection l) throws HgException {
		// pendingRows.size() counts map entries, one per connection with an originals set, not
		// rows. Any such entry, or any buffered row of this connection, makes the per-connection
		// snapshot path apply. ensureLoaded must have run first so that pendingRows is not null;
		// select2 does this.
		if (this.isReadOnly() || this.pendingRows.size() > 0 || this.getTempRows(l).size() > 0) {
			// 只读或有未提交的修改时使用按连接缓冲的结果
			String sSchema = SqlConnection.getConnId(l, this.getOwnerName());
			RowSet oRows = (RowSet) this.cache.get(sSchema);
			if (oRows != null) {
				return oRows;
			} else {
				// On a first call the snapshot is built by selectRows with no condition and kept
				// until setCache(l, null), clearCaches or invalidateCache removes it.
				oRows = this.selectRows(l, "", null);
				this.setCache(l, oRows);
				return oRows;
			}
		} else {
			// Returns the shared list itself, so the caller sees later additions and removals made
			// on it.
			return this.rows;
		}
	}

	/**
	 * 设置数据集的缓冲
	 * 
	 * @param l
	 *           SqlConnection连接
	 * @param oRows
	 *           设置的缓冲对象,为null时清除缓冲
	 */
	protected void setCache(SqlConnection l, RowSet oRows) {
		// A null argument drops this connection's entry from every index cache and from the
		// dataset cache. A non-null argument stores only the dataset snapshot and leaves the index
		// caches alone.
		String sSchema = SqlConnection.getConnId(l, this.getOwnerName());
		if (oRows == null) {
			// 同时清除所有索引中该连接的部分
			for (int i = 0; i < this.indexes.size(); i++) {
				IndexCandidate oIc = (IndexCandidate) this.indexes.get(i);
				oIc.cache.remove(sSchema);
			}
			this.cache.remove(sSchema);
		} else {
			this.cache.put(sSchema, oRows);
		}
	}

	/**
	 * 获取当前连接上的临时RowSet对象
	 * 
	 * @param oConn
	 *           当前连接
	 * @return 当前连接上的临时RowSet对象
	 */
	private RowSet getTempRows(SqlConnection oConn) throws HgException {
		// Creates and registers an empty set on first use, so a caller can add to the returned set
		// and the map holds the change. Even read-only callers such as hasPendingChanges create an
		// entry this way.
		String sSchema = SqlConnection.getConnId(oConn, this.getOwnerName());
		RowSet rows = (RowSet) this.tempRows.get(sSchema);
		if (rows != null) {
			return rows;
		} else {
			rows = new RowSet(this.fields);
			this.setTempRows(oConn, rows);
			return rows;
		}
	}

	/**
	 * 设置当前连接上的临时RowSet对象
	 * 
	 * @param l
	 *           当前连接
	 * @param oRows
	 *           当前连接上的临时RowSet对象
	 */
	private void setTempRows(SqlConnection l, RowSet oRows) {
		// Passing null removes the connection's entry; commitRows and reloadRows do this to
		// discard the buffer.
		String sSchema = SqlConnection.getConnId(l, this.getOwnerName());
		if (oRows != null) {
			this.tempRows.put(sSchema, oRows);
		} else {
			this.tempRows.remove(sSchema);
		}
	}

	/**
	 * 获取当前连接上的原记录RowSet对象
	 * 
	 * @param oConn
	 *           当前连接
	 * @return 当前连接上的原记录RowSet对象
	 */
	private RowSet getPendingRows(SqlConnection oConn) throws HgException {
		// Works like getTempRows: it creates an empty originals set on first use and registers it
		// under the connection key.
		String sSchema = SqlConnection.getConnId(oConn, this.getOwnerName());
		RowSet rows = (RowSet) this.pendingRows.get(sSchema);
		if (rows != null) {
			return rows;
		} else {
			rows = new RowSet(this.fields);
			this.setPendingRows(oConn, rows);
			return rows;
		}
	}

	/**
	 * 设置当前连接上的原记录RowSet对象
	 * 
	 * @param oConn
	 *           当前连接
	 * @param oRows
	 *           当前连接上的原记录RowSet对象
	 */
	private void setPendingRows(SqlConnection oConn, RowSet oRows) {
		// Passing null removes the connection's originals set; commitRows and reloadRows do this.
		String sSchema = SqlConnection.getConnId(oConn, this.getOwnerName());
		if (oRows != null) {
			this.pendingRows.put(sSchema, oRows);
		} else {
			this.pendingRows.remove(sSchema);
		}
	}

	/**
	 * 取当前所处的状态
	 * 
	 * @param l
	 * @return 状态值
	 */
	protected int getState(SqlConnection l) {
		// A missing entry counts as FINISHED, so a connection that has never synced is writable.
		Integer value = (Integer) this.states.get(SqlConnection.getConnId(l, this.tableName));
		if (value != null) {
			return value.intValue();
		} else {
			return SqlDataset.INT_FINISHED;
		}
	}

	/**
	 * 设置当前所处的状态
	 * 
	 * @param l
	 */
	protected void setState(SqlConnection l, int iState) {
		// Stores a new Integer under the key built from tableName.
		this.states.put(SqlConnection.getConnId(l, this.tableName), new Integer(iState));
	}

	/**
	 * 保证记录已加载
	 * 
	 * @param l
	 *           当前连接
	 */
	protected void ensureLoaded(SqlConnection l) throws HgException {
		// Reloads when nothing is loaded yet. It also reloads on every call from an auto-commit
		// connection whose owner is not SYS. Reloading resets both buffer maps for all
		// connections. A null connection causes a load only when rows is null.
		if (this.rows == null || (l != null && l.isAutoCommit() && !this.getOwnerName().equals("SYS"))) {
			// 自动提交的连接(系统表除外)每次重新读取
			this.rows = this.fetchAll(l);
			this.tempRows = new HashMap();
			this.pendingRows = new HashMap();
		}
	}

	/**
	 * 获取指定连接上记录集的所有记录。连接可以为空。
	 * 
	 * @param l
	 *           当前连接
	 * @param sFields
	 *           字段列表
	 * @param sAlias
	 *           别名
	 * @param oCond
	 *           条件
	 * @return 符合条件的记录集
	 */
	synchronized public RowSet select2(SqlConnection l, ArrayList sFields, String sAlias, Condition oCond) throws HgException {
		// The table-level SELECT privilege is checked before either read path runs.
		SqlPrivileges.checkTablePrivilege(l, "SELECT", this);
		// The plain readOnly flag sends even SYS tables to the direct path, while a read-only
		// schema does so only for owners other than SYS. This path passes this.fields to queryRows
		// rather than sFields.
		if (((l != null && l.isAutoCommit()) && !this.getOwnerName().equals("SYS")) || this.readOnly
				|| (this.schema != null && this.schema.readOnly && !this.getOwnerName().equals("SYS"))
				|| this.mode == SqlDataset.MODE_DIRECT) {
			// 自动提交(系统表除外)、只读或直接模式下直接查询
			return this.queryRows(l, this.fields, sAlias, oCond);
		}
		// The buffered path needs rows, tempRows and pendingRows loaded.
		this.ensureLoaded(l);
		if (this.indexes.size() > 0) {
			// 如果当前查询中可以使用索引进行记录过滤
			if (oCond != null) {
				// The condition lists the index names it can use. The first IndexCandidate in the
				// indexes list that accepts them answers the whole query, so list order decides
				// which index is used.
				ArrayList oIndexNames = new ArrayList();
				oCond.collectIndexNames(oIndexNames);
				if (oIndexNames.size() > 0) {
					for (int i = 0; i < this.indexes.size(); i++) {
						IndexCandidate oIc = (IndexCandidate) this.indexes.get(i);
						if (oIc.accepts(oIndexNames)) {
							return oIc.select(l, SqlConnection.getConnId(l, this.getOwnerName()), sFields, sAlias, oCond,
									oIndexNames);
						}
					}
				}
			}
			// 没有可用的索引,在全部记录中过滤
			RowSet oRows = this.loadRows(l);
			RowSet oResult = QueryExecutor.aliasRowsWithColumns(l, oRows, sFields, sAlias, oCond);
			return oResult;
		} else {
			// Without indexes, selectRows scans all visible rows; sFields is not applied on this
			// path.
			return this.selectRows(l, sAlias, oCond);
		}
	}

	/**
	 * 对所有字段进行SqlDataset查询。
	 * 
	 * @param oConn
	 *           当前连接
	 * @param sAlias
	 *           别名
	 * @param oCond
	 *           查询条件
	 * @return 记录集
	 */
	protected RowSet selectRows(SqlConnection oConn, String sAlias, Condition oCond) throws HgException {
		// Rows come in three groups in this order: shared loaded rows, other connections'
		// originals, then this connection's own new or changed rows. rowno counts across all three
		// groups from 1 and also advances for rows skipped by privilege. With 3 loaded rows, 2
		// originals from another connection and 1 own row, the own row gets rowno 6.
		RowSet oRows = new RowSet(QueryExecutor.copyFields(this.fields));
		oRows.alise = sAlias;
		int iRow = 0; // 从1开始
		Row oNewRow = oRows.createRow();
		for (int i = 0; i < rows.size(); i++) {
			iRow++;
			oNewRow.data = this.rows.getData(i);
			// The SELECT@ row privilege filters each loaded row.
			if (!SqlPrivileges.hasTableRowPrivilege(oConn, "SELECT@", this, oNewRow))
				continue; // 对每一条数据进行权限过滤
			if (oCond != null) {
				oNewRow.rowno = iRow;
				// The condition reads the current row through oCond.row, so the row must be set
				// before evaluate.
				oCond.row = oNewRow; // 记录当前行
				if (oCond.evaluate(oConn))
					oRows.add(oNewRow);
			} else {
				oRows.add(oNewRow);
			}
		}
		// 其他连接修改或删除前的原记录仍然可见
		String sMainSchema = SqlConnection.getConnId(oConn, this.getOwnerName());
		// Rows that another connection has changed or deleted but not committed are absent from
		// rows. Adding back that connection's originals keeps them visible here, but the loop
		// skips this connection's own originals.
		for (Iterator it = this.pendingRows.keySet().iterator(); it.hasNext();) {
			String sOtherSchema = (String) it.next();
			if (sOtherSchema.equals(sMainSchema))
				continue;
			RowSet oPendingRows = (RowSet) this.pendingRows.get(sOtherSchema);
			for (int i = 0; i < oPendingRows.size(); i++) {
				iRow++;
				oNewRow.data = oPendingRows.getData(i);
				if (!SqlPrivileges.hasTableRowPrivilege(oConn, "SELECT@", this, oNewRow))
					continue; // 对每一条数据进行权限过滤
				if (oCond != null) {
					oNewRow.rowno = iRow;
					oCond.row = oNewRow; // 记录当前行
					if (oCond.evaluate(oConn))
						oRows.add(oNewRow);
				} else {
					oRows.add(oNewRow);
				}
			}
		}
		// The connection's own buffered rows are added without a row privilege check. A null
		// connection has no buffer, so this group is skipped.
		if (oConn != null) {
			// 当前连接新增或修改的记录在结尾添加
			RowSet oOwnerTempRows = this.getTempRows(oConn);
			for (int i = 0; i < oOwnerTempRows.size(); i++) {
				iRow++;
				oNewRow.data = oOwnerTempRows.getData(i);
				if (oCond != null) {
					oNewRow.rowno = iRow;
					oCond.row = oNewRow; // 记录当前行
					if (oCond.evaluate(oConn))
						oRows.add(oNewRow);
				} else {
					oRows.add(oNewRow);
				}
			}
			return oRows;
		} else {
			return oRows;
		}
	}

	/**
	 * 对指定字段进行SqlDataset查询。
	 * 
	 * @param oConn
	 *           当前连接
	 * @param oFields
	 *           字段列表
	 * @param sAlias
	 *           别名
	 * @param oCond
	 *           查询条件
	 * @return 记录集
	 */
	public RowSet queryRows(SqlConnection oConn, ArrayList oFields, String sAlias, Condition oCond) throws HgException {
		// Reads through queryAll, then filterTableRows drops rows that fail the SELECT@ row
		// privilege.
		RowSet rs = this.queryAll(oConn, sAlias, oCond);
		SqlPrivileges.filterTableRows(oConn, "SELECT@", this, rs);
		return rs;
	}

	/**
	 * 插入一条记录
	 * 
	 * @param l
	 *           当前连接
	 * @param newValues
	 *           新的值
	 * @return 受影响的行数
	 * @see #insertRows
	 */
	synchronized public int insertRow(SqlConnection l, HashMap newValues) throws HgException {
		// The steps run in this order: table privilege, writability, load, build the row from the
		// map, convert types, row privilege, sequences, constraints, BEFORE_INSERT triggers,
		// store, AFTER_INSERT triggers. Sequences are filled before validateRow, so a not-null
		// column with a sequence passes. Here validation runs before the BEFORE_INSERT triggers,
		// while insertRows runs them the other way round.
		SqlPrivileges.checkTablePrivilege(l, "INSERT", this);
		this.checkWritable(l);
		this.ensureLoaded(l);
		Row pendingRow = new Row(this.fields);
		pendingRow.setData(newValues);
		this.convertRow(pendingRow);
		SqlPrivileges.rejectTableRow(l, "INSERT@", this, pendingRow);
		this.fillSequences(l, pendingRow);
		this.validateRow(l, pendingRow);
		for (int i = 0; i < this.triggers.size(); i++) {
			Trigger t = (Trigger) this.triggers.get(i);
			try {
				// Each trigger call gets a new DbConn. The first exception stops the loop and is
				// wrapped with the trigger name and event, and earlier triggers' effects remain.
				t.beforeInsert(new DbConn(l), pendingRow);
			} catch (Exception e) {
				throw new HgException(Messages.format("dataset.3", new String[] { t.name, "BEFORE_INSERT" }), e);
			}
		}
		// Direct mode writes a one-row set through persistRows. Other modes add the row to this
		// connection's buffer.
		if (this.mode == SqlDataset.MODE_DIRECT) {
			RowSet oRows = new RowSet(this.fields);
			oRows.add(pendingRow);
			this.persistRows(l, oRows);
		} else {
			RowSet oTempRows = this.getTempRows(l);
			oTempRows.add(pendingRow);
		}
		for (int i = 0; i < this.triggers.size(); i++) {
			Trigger t = (Trigger) this.triggers.get(i);
			try {
				t.afterInsert(new DbConn(l), pendingRow);
			} catch (Exception e) {
				throw new HgException(Messages.format("dataset.3", new String[] { t.name, "AFTER_INSERT" }), e);
			}
		}
		// A null or auto-commit connection commits right away. If the commit fails, the change is
		// rolled back and the exception is rethrown.
		if (l == null || l.isAutoCommit()) {
			try {
				this.commitRows(l);
			} catch (HgException e) {
				// 提交失败则要回滚它
				this.rollbackRows(l);
				throw e;
			}
		}
		// Drops this connection's snapshot and its parts of the index caches so the next indexed
		// read sees the new row.
		if (this.indexes.size() > 0)
			this.setCache(l, null); // 释放索引中的缓冲
		// The count is always 1, because exactly one row is inserted or an exception is thrown.
		return 1;
	}

	/**
	 * 插入多条记录
	 * 
	 * @param l
	 *           当前连接
	 * @param oNewRows
	 *           RowSet类型,须与当前记录集使用同一组字段.
	 * @see #insertRow
	 */
	synchronized public void insertRows(SqlConnection l, RowSet oNewRows) throws HgException {
		// The INSERT@ row privilege is checked on the whole set before any type conversion.
		// Conversion then changes the caller's rows in place.
		SqlPrivileges.checkTablePrivilege(l, "INSERT", this);
		SqlPrivileges.rejectTableRows(l, "INSERT@", this, oNewRows);
		this.checkWritable(l);
		this.ensureLoaded(l);
		for (int i = 0; i < oNewRows.size(); i++)
			this.convertRow((Row) oNewRows.get(i));
		// hasRowChecks is true whenever a field has a sequence or a not-null flag. So when it is
		// false, skipping fillSequences and validateRow leaves nothing unchecked.
		if (this.hasRowChecks()) {
			Row oRow;
			for (int i = 0; i < oNewRows.size(); i++) {
				oRow = (Row) oNewRows.get(i);
				// For each row: sequences, then BEFORE_INSERT triggers, then constraints. Storing
				// happens only after every row passes, so a failure on any row stores none of
				// them.
				this.fillSequences(l, oRow);
				for (int j = 0; j < this.triggers.size(); j++) {
					Trigger t = (Trigger) this.triggers.get(j);
					try {
						t.beforeInsert(new DbConn(l), oRow);
					} catch (Exception e) {
						throw new HgException(Messages.format("dataset.3", new String[] { t.name, "BEFORE_INSERT" }), e);
					}
				}
				this.validateRow(l, oRow);
			}
			if (this.mode == SqlDataset.MODE_DIRECT) {
				this.persistRows(l, oNewRows);
			} else {
				// The converted rows are appended to this connection's buffer as they are.
				this.getTempRows(l).addAll(oNewRows);
			}
			// AFTER_INSERT triggers start only after the whole set is stored, so each sees all the
			// new rows.
			for (int i = 0; i < oNewRows.size(); i++) {
				oRow = (Row) oNewRows.get(i);
				for (int j = 0; j < this.triggers.size(); j++) {
					Trigger t = (Trigger) this.triggers.get(j);
					try {
						t.afterInsert(new DbConn(l), oRow);
					} catch (Exception e) {
						throw new HgException(Messages.format("dataset.3", new String[] { t.name, "AFTER_INSERT" }), e);
					}
				}
			}
		} else { // 没有约束和触发器时直接添加
			if (this.mode == SqlDataset.MODE_DIRECT) {
				this.persistRows(l, oNewRows);
			} else {
				this.getTempRows(l).addAll(oNewRows);
			}
		}
		// Same commit-or-rollback rule as insertRow.
		if (l == null || l.isAutoCommit()) {
			try {
				this.commitRows(l);
			} catch (HgException e) {
				this.rollbackRows(l);
				throw e;
			}
		}
		// This connection's snapshot and index-cache parts are dropped because the visible rows
		// changed.
		if (this.indexes.size() > 0)
			this.setCache(l, null); // 释放索引中的缓冲
	}

	/**
	 * 更新指定集合中的记录
	 * 
	 * @param l
	 *           当前连接
	 * @param oRecord
	 *           新的值
	 * @param oCond
	 *           更新条件
	 * @return 更新记录数
	 */
	synchronized public int updateRows(SqlConnection l, HashMap oRecord, Condition oCond) throws HgException {
		// Passing false means the table's own foreign keys are checked for changed values.
		return this.updateRows(l, oRecord, oCond, false);
	}

	/**
	 * 更新指定集合中的记录. 自动提交失败时自行回滚.
	 * 
	 * @param l
	 *           当前连接
	 * @param oNewValues
	 *           新的值
	 * @param oCond
	 *           更新条件
	 * @param bNoClustered
	 *           为true时不检查外键
	 * @return 更新记录数
	 */
	synchronized public int updateRows(SqlConnection l, HashMap oNewValues, Condition oCond, boolean bNoClustered)
		throws HgException {
		// checkConflicts runs before any row is touched, so a conflict with another connection's
		// uncommitted originals throws before anything changes.
		SqlPrivileges.checkTablePrivilege(l, "UPDATE", this);
		this.checkWritable(l);
		this.ensureLoaded(l);
		this.checkConflicts(l, oCond);
		Row oOld, oNew;
		int c = 0;
		// Direct mode: each matching row's data is cloned into one reused Row, so oOld stays
		// unchanged for the triggers and constraints. onUpdateRow is then given both rows to
		// write.
		if (this.mode == SqlDataset.MODE_DIRECT) {
			RowSet oCondRows = this.queryAll(l, "", oCond);
			oNew = new Row(this.fields);
			for (int i = 0; i < oCondRows.size(); i++) {
				oOld = (Row) oCondRows.get(i);
				if (!SqlPrivileges.hasTableRowPrivilege(l, "UPDATE@", this, oOld))
					continue; // 对每一条数据进行权限过滤
				oNew.data = (Object[]) oOld.data.clone();
				QueryExecutor.setRowValues(l, oNew, oNewValues);
				// In direct mode the storage is updated after the triggers and constraint checks
				// run on the new row.
				this.runUpdateTriggers(l, oOld, oNew);
				this.applyUpdate(l, oOld, oNew, bNoClustered);
				this.onUpdateRow(l, oOld, oNew);
				c++; // 受影响的记录
			}
		} else {
			// Buffered mode numbers rows across loaded rows and then own buffered rows, starting
			// at 1, the same way selectRows does.
			int iRow = 0; // 从1开始
			Row oNewRow = new Row(this.fields);
			RowSet oUpdatedRows = new RowSet(this.fields);
			// 修改已加载的记录
			RowSet oPendingRows = this.getPendingRows(l);
			for (int i = 0; i < this.rows.size(); i++) {
				iRow++;
				oOld = (Row) this.rows.get(i);
				if (oCond != null) {
					oOld.rowno = iRow;
					oCond.row = oOld; // 记录当前行
					if (oCond.evaluate(l)) {
						if (!SqlPrivileges.hasTableRowPrivilege(l, "UPDATE@", this, oOld))
							continue;
						// The original goes into this connection's originals before the change, so
						// rollback and reload can restore it and other connections still see it.
						oPendingRows.add(oOld); // 先记录原记录
						oNew = oNewRow;
						oNew.data = (Object[]) oOld.data.clone();
						QueryExecutor.setRowValues(l, oNew, oNewValues);
						this.runUpdateTriggers(l, oOld, oNew);
						this.applyUpdate(l, oOld, oNew, bNoClustered);
						oUpdatedRows.add(oNew);
						// remove(i--) steps back one place, so after the loop's i++ the element
						// that moved into slot i is examined next. For example, removing at i=2
						// sets i to 1, and the loop then reads the former element 3 at index 2.
						this.rows.remove(i--);
						c++;
					}
				} else {
					// 没有条件则总是更新
					if (!SqlPrivileges.hasTableRowPrivilege(l, "UPDATE@", this, oOld))
						continue;
					oPendingRows.add(oOld); // 先记录原记录
					oNew = oNewRow;
					oNew.data = (Object[]) oOld.data.clone();
					QueryExecutor.setRowValues(l, oNew, oNewValues);
					this.runUpdateTriggers(l, oOld, oNew);
					this.applyUpdate(l, oOld, oNew, bNoClustered);
					oUpdatedRows.add(oNew);
					this.rows.remove(i--);
					c++;
				}
			}
			// 修改当前连接新增或修改过的记录
			RowSet oTempRows = this.getTempRows(l);
			// Own buffered rows have no committed original, so they get no originals entry and no
			// UPDATE@ row privilege check.
			for (int i = 0; i < oTempRows.size(); i++) {
				iRow++;
				oOld = (Row) oTempRows.get(i);
				if (oCond != null) {
					oOld.rowno = iRow;
					oCond.row = oOld; // 记录当前行
					if (oCond.evaluate(l)) {
						oNew = oNewRow;
						oNew.data = (Object[]) oOld.data.clone();
						QueryExecutor.setRowValues(l, oNew, oNewValues);
						this.runUpdateTriggers(l, oOld, oNew);
						this.applyUpdate(l, oOld, oNew, bNoClustered);
						oUpdatedRows.add(oNew);
						oTempRows.remove(i--);
						c++;
					}
				} else {
					oNew = oNewRow;
					oNew.data = (Object[]) oOld.data.clone();
					QueryExecutor.setRowValues(l, oNew, oNewValues);
					this.runUpdateTriggers(l, oOld, oNew);
					this.applyUpdate(l, oOld, oNew, bNoClustered);
					oUpdatedRows.add(oNew);
					oTempRows.remove(i--);
					c++;
				}
			}
			// Updated rows are appended only after both scans, so a row changed in this call is
			// not scanned and updated again.
			oTempRows.addAll(oUpdatedRows);
		}
		// Same commit-or-rollback rule as the insert methods.
		if (l == null || l.isAutoCommit()) {
			try {
				this.commitRows(l);
			} catch (HgException e) {
				// 更新失败，就应该自行回滚
				this.rollbackRows(l);
				throw e;
			}
		}
		// When c is 0 the index caches keep their content.
		if (c > 0 && this.indexes.size() > 0) // 没有更新任何一行时索引缓冲不变
			this.setCache(l, null); // 释放索引中的缓冲
		return c;
	}

	/**
	 * 删除指定的记录. 自动提交失败时自行回滚.
	 * 
	 * @param l
	 *           当前连接
	 * @param oCond
	 *           删除条件
	 * @return 被删除的记录数
	 */
	synchronized public int deleteRows(SqlConnection l, Condition oCond) throws HgException {
		SqlPrivileges.checkTablePrivilege(l, "DELETE", this);
		this.checkWritable(l);
		this.ensureLoaded(l);
		this.checkConflicts(l, oCond); // 其他连接未提交的记录符合条件时无法删除
		int r = 0;
		// Direct mode goes row by row only when triggers or referencing rules exist. Otherwise the
		// count is simply the number of rows queryAll returns for the condition. In both cases
		// onQuery receives the condition for the actual removal.
		if (this.mode == SqlDataset.MODE_DIRECT) {
			if (this.triggers.size() > 0 || this.rules.size() > 0) {
				// 只有存在触发器或引用规则时才逐行处理
				RowSet oRows = this.queryAll(l, "", oCond);
				Row oRow;
				for (int i = 0; i < oRows.size(); i++) {
					oRow = (Row) oRows.get(i);
					if (!SqlPrivileges.hasTableRowPrivilege(l, "DELETE@", this, oRow))
						continue; // 对每一条数据进行权限过滤
					this.runDeleteTriggers(l, oRow);
					this.applyDeleteRules(l, oRow);
					r++;
				}
			} else {
				r = this.queryAll(l, "", oCond).size();
			}
			this.onQuery(l, oCond); // 执行实际的删除
		} else {
			// Buffered mode moves deleted loaded rows into this connection's originals and drops
			// deleted own buffered rows outright.
			RowSet oPendingRows = this.getPendingRows(l);
			Row oRow;
			int iRow = 0;
			for (int i = 0; i < this.rows.size(); i++) {
				iRow++;
				oRow = (Row) this.rows.get(i);
				if (oCond != null) {
					oRow.rowno = iRow;
					oCond.row = oRow; // 记录当前行
					if (oCond.evaluate(l)) {
						if (!SqlPrivileges.hasTableRowPrivilege(l, "DELETE@", this, oRow))
							continue; // 对每一条数据进行权限过滤
						// Triggers and referencing rules run before the row is moved. If one
						// throws, this row stays in rows, while rows already moved earlier in the
						// loop stay moved.
						this.runDeleteTriggers(l, oRow);
						this.applyDeleteRules(l, oRow);
						oPendingRows.add(oRow); // 先记录原记录
						this.rows.remove(i--);
						r++;
					}
				} else {
					if (!SqlPrivileges.hasTableRowPrivilege(l, "DELETE@", this, oRow))
						continue; // 对每一条数据进行权限过滤
					this.runDeleteTriggers(l, oRow);
					this.applyDeleteRules(l, oRow);
					oPendingRows.add(oRow); // 先记录原记录
					this.rows.remove(i--);
					r++;
				}
			}
			// The scan continues numbering from the loaded rows, as in updateRows.
			RowSet oTempRows = this.getTempRows(l);
			for (int i = 0; i < oTempRows.size(); i++) {
				iRow++;
				oRow = (Row) oTempRows.get(i);
				if (oCond != null) {
					oRow.rowno = iRow;
					oCond.row = oRow; // 记录当前行
					if (oCond.evaluate(l)) {
						this.runDeleteTriggers(l, oRow);
						this.applyDeleteRules(l, oRow);
						// These rows were never committed, so nothing is kept for restoring them.
						oTempRows.remove(i--);
						r++;
					}
				} else {
					this.runDeleteTriggers(l, oRow);
					this.applyDeleteRules(l, oRow);
					oTempRows.remove(i--);
					r++;
				}
			}
		}
		if (l == null || l.isAutoCommit()) {
			try {
				this.commitRows(l);
			} catch (HgException e) {
				// 删除失败，就应该自行回滚
				this.rollbackRows(l);
				throw e;
			}
		}
		// Unlike updateRows, the caches are dropped even when no row was deleted.
		if (this.indexes.size() > 0) {
			this.setCache(l, null);
			// 释放索引中的缓冲
		}
		// Counts rows removed from both the loaded rows and the own buffer, or the matching rows
		// in direct mode.
		return r;
	}

	/**
	 * 在新增时是否有约束条件、序列或触发器需要逐行处理
	 * 
	 * @return 需要逐行处理时返回true
	 * @see #insertRows
	 */
	private boolean hasRowChecks() {
		// Any trigger, auto-increment, foreign key, unique constraint or check constraint requires
		// per-row handling.
		if (this.triggers.size() > 0 || this.autoIncrement != null || this.foreignKeys.size() > 0
				|| this.uniqueConstraints.size() > 0 || this.checkConstraints.size() > 0)
			return true;
		for (int i = 0; i < this.fields.size(); i++) {
			Field oF = (Field) this.fields.get(i);
			// A not-null field or a field with a sequence also needs per-row handling.
			if (oF.notnull || (oF.seq != null && oF.seq.length() > 0))
				return true;
		}
		return false;
	}

	/**
	 * 检查新记录是否符合约束条件. 只检查约束,不包括字段的值范围
	 * 
	 * @param l
	 *           当前连接
	 * @param oRow
	 *           行对象
	 */
	protected void validateRow(SqlConnection l, Row oRow) throws HgException {
		// 1、先检查非空
		Field oF;
		// The order is not-null, then auto-increment, foreign keys, unique constraints and check
		// constraints; the first failure throws. Not-null is checked before autoIncrement.apply
		// runs.
		for (int i = 0; i < this.fields.size(); i++) {
			oF = (Field) this.fields.get(i);
			if (oF.notnull) {
				if (oRow.getString(oF.name).length() == 0) {
					throw new HgException(Messages.format("dataset.4", new String[] { oF.name }));
				}
			}
		}
		// autoIncrement
		if (this.autoIncrement != null)
			this.autoIncrement.apply(l, oRow);
		// Each foreign key checks the row; failures propagate as thrown.
		for (int i = 0; i < this.foreignKeys.size(); i++)
			((ForeignKey) this.foreignKeys.get(i)).checkRow(l, oRow);
		for (int i = 0; i < this.uniqueConstraints.size(); i++)
			((UniqueConstraint) this.uniqueConstraints.get(i)).checkRow(l, oRow);
		for (int i = 0; i < this.checkConstraints.size(); i++)
			((CheckConstraint) this.checkConstraints.get(i)).checkRow(l, oRow);
	}

	/**
	 * 检查修改后的记录是否符合约束条件,并对引用本表的外键进行级联更新
	 * 
	 * @param l
	 * @param oOld
	 * @param oNew
	 * @param bNoClustered
	 *           为true时不检查外键
	 */
	private void applyUpdate(SqlConnection l, Row oOld, Row oNew, boolean bNoClustered) throws HgException {
		// 1、先检查非空
		Field oF;
		// Not-null and check constraints are always checked on the new row. Auto-increment, unique
		// constraints and the table's own foreign keys are handled only when isChanged reports a
		// difference between old and new. bNoClustered skips only the own foreign keys, not the
		// cascade through rules.
		for (int i = 0; i < this.fields.size(); i++) {
			oF = (Field) this.fields.get(i);
			if (oF.notnull) {
				if (oNew.getString(oF.name).length() == 0) {
					throw new HgException(Messages.format("dataset.4", new String[] { oF.name }));
				}
			}
		}
		// autoIncrement
		if (this.autoIncrement != null && this.autoIncrement.isChanged(oOld, oNew))
			this.autoIncrement.apply(l, oNew);
		for (int i = 0; i < this.uniqueConstraints.size(); i++) {
			UniqueConstraint oUc = (UniqueConstraint) this.uniqueConstraints.get(i);
			if (oUc.isChanged(oOld, oNew)) {
				// 只检查改变了的Unique值
				oUc.checkRow(l, oNew);
			}
		}
		for (int i = 0; i < this.checkConstraints.size(); i++)
			((CheckConstraint) this.checkConstraints.get(i)).checkRow(l, oNew);
		if (!bNoClustered) {
			for (int i = 0; i < this.foreignKeys.size(); i++) {
				ForeignKey fk = (ForeignKey) this.foreignKeys.get(i);
				if (fk.isChanged(oOld, oNew))
					fk.checkRow(l, oNew);
			}
		}
		// Each foreign key in rules is run when isReferenceChanged reports a change in the values
		// it references, and onUpdate receives both rows.
		for (int i = 0; i < this.rules.size(); i++) {
			ForeignKey fk = (ForeignKey) this.rules.get(i);
			if (fk.isReferenceChanged(oOld, oNew))
				fk.onUpdate(l, oOld, oNew);
		}
	}

	/**
	 * 对引用本表的外键进行删除处理
	 * 
	 * @param l
	 * @param oRow
	 * @throws HgException
	 */
	private void applyDeleteRules(SqlConnection l, Row oRow) throws HgException {
		// Each foreign key in rules gets onDelete for the row; an exception stops the loop and
		// propagates to the delete.
		for (int i = 0; i < this.rules.size(); i++) {
			((ForeignKey) this.rules.get(i)).onDelete(l, oRow);
		}
	}

	protected void runDeleteTriggers(SqlConnection oConn, Row oRow) throws HgException {
		// Each trigger runs its before and after handlers back to back. With triggers T1 and T2
		// the order is T1.before, T1.after, T2.before, T2.after. Only the trigger name and event
		// go into the HgException message.
		for (int i = 0; i < this.triggers.size(); i++) {
			Trigger oT = (Trigger) this.triggers.get(i);
			try {
				oT.beforeDelete(new DbConn(oConn), oRow);
			} catch (Exception e) {
				throw new HgException(Messages.format("dataset.3", new String[] { oT.name, "BEFORE_DELETE" }));
			}
			try {
				oT.afterDelete(new DbConn(oConn), oRow);
			} catch (Exception e) {
				throw new HgException(Messages.format("dataset.3", new String[] { oT.name, "AFTER_DELETE" }));
			}
		}
	}

	protected void runUpdateTriggers(SqlConnection oConn, Row oOldRow, Row oNewRow) throws HgException {
		// Uses the same pairing as runDeleteTriggers: each trigger runs beforeUpdate and then
		// afterUpdate before the next trigger starts.
		for (int i = 0; i < this.triggers.size(); i++) {
			Trigger oT = (Trigger) this.triggers.get(i);
			try {
				oT.beforeUpdate(new DbConn(oConn), oOldRow, oNewRow);
			} catch (Exception e) {
				throw new HgException(Messages.format("dataset.3", new String[] { oT.name, "BEFORE_UPDATE" }));
			}
			try {
				oT.afterUpdate(new DbConn(oConn), oOldRow, oNewRow);
			} catch (Exception e) {
				throw new HgException(Messages.format("dataset.3", new String[] { oT.name, "AFTER_UPDATE" }));
			}
		}
	}

	/**
	 * 判断当前连接上是否有未提交的修改
	 * 
	 * @return 是否修改
	 */
	public boolean hasPendingChanges(SqlConnection l) throws HgException {
		// Returns false when nothing is loaded. Otherwise it checks the own buffer, then the own
		// originals, and the getters create empty entries as a side effect.
		if (this.rows != null) {
			RowSet oTempRows = this.getTempRows(l);
			if (oTempRows.size() > 0) {
				return true;
			} else {
				RowSet oPendingRows = this.getPendingRows(l);
				if (oPendingRows.size() > 0) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * 将当前连接上的修改写入存储. 如果上一次同步没有结束,先回滚它.
	 * 
	 * @see #commitRows
	 * @see #rollbackRows
	 */
	public void syncRows(SqlConnection l) throws HgException {
		// A RUNNING state on entry means an earlier sync did not finish, so it is rolled back
		// first. iState was read before that rollback, so the write block below is skipped on this
		// call.
		int iState = this.getState(l);
		if (iState == SqlDataset.INT_RUNNING)
			this.rollbackRows(l);
		if (!this.isReadOnly() && this.rows != null && iState == SqlDataset.INT_FINISHED) {
			// The state is set to RUNNING before writing, so a failure partway through leaves
			// RUNNING for rollbackRows or the next syncRows to detect.
			this.setState(l, SqlDataset.INT_RUNNING);
			RowSet oTempRows = this.getTempRows(l);
			RowSet oPendingRows = this.getPendingRows(l);
			if (oTempRows.size() > 0 || oPendingRows.size() > 0) {
				// MODE_NONE rewrites the whole table: loaded rows, other connections' originals,
				// then own new rows. Own originals are left out, so own deletes and the old
				// versions of own updates disappear. With 8 loaded rows, 1 original from another
				// connection and 2 own rows, 11 rows are written.
				if (this.mode == SqlDataset.MODE_NONE) {
					// 普通模式保存所有记录:已加载的、其他连接的原记录以及本连接的新记录
					RowSet oAllRows = new RowSet(this.fields);
					oAllRows.addAll(this.rows);
					String sMainSchema = SqlConnection.getConnId(l, this.getOwnerName());
					for (Iterator it = this.pendingRows.keySet().iterator(); it.hasNext();) {
						String sOtherSchema = (String) it.next();
						if (sOtherSchema.equals(sMainSchema))
							continue;
						oAllRows.addAll((RowSet) this.pendingRows.get(sOtherSchema));
					}
					oAllRows.addAll(oTempRows);
					this.persistAll(l, oAllRows);
				} else {
					// Other modes delete the own originals, write the own new rows and then call
					// save. An update therefore becomes a delete of the old row plus a write of
					// the new one.
					if (oPendingRows.size() > 0)
						this.deleteRows(l, oPendingRows);
					if (oTempRows.size() > 0)
						this.persistRows(l, oTempRows);
					this.save();
				}
			}
			// Only the dataset snapshots are cleared here; commitRows clears the index caches
			// afterwards.
			if (this.indexes.size() > 0)
				this.cache.clear(); // 释放所有索引中的缓冲
		}
	}

	/**
	 * 回滚记录
	 * 
	 * @param l
	 *           当前连接
	 * @see #commitRows
	 * @see #syncRows
	 */
	public void rollbackRows(SqlConnection l) throws HgException {
		// Runs only after syncRows has left the state at something other than FINISHED. It
		// restores storage but does not change rows or the in-memory buffers; reloadRows does
		// that.
		if (!this.isReadOnly() && this.rows != null && this.getState(l) != SqlDataset.INT_FINISHED) {
			// MODE_NONE rewrites loaded rows plus the originals of all connections, this one
			// included, so storage returns to its content before the uncommitted changes.
			if (this.mode == SqlDataset.MODE_NONE) {
				// 普通模式保存已加载的记录和所有连接的原记录
				RowSet oAllRows = new RowSet(this.fields);
				oAllRows.addAll(this.rows);
				for (Iterator it = this.pendingRows.keySet().iterator(); it.hasNext();) {
					String sOtherSchema = (String) it.next();
					oAllRows.addAll((RowSet) this.pendingRows.get(sOtherSchema));
				}
				this.persistAll(l, oAllRows);
			} else {
				// isDirectMode returns false in this class, so this branch runs unless a subclass
				// overrides it. Failures while restoring originals are only logged, but deleting
				// own new rows and save can still throw.
				if (!this.isDirectMode()) {
					RowSet oTempRows = this.getTempRows(l);
					RowSet oPendingRows = this.getPendingRows(l);
					if (oPendingRows.size() > 0) {
						// 恢复原记录,失败时只记录日志
						try {
							this.persistRows(l, oPendingRows);
						} catch (HgException e) {
							Log.error(e.getStackTraceMsg());
						}
					}
					if (oTempRows.size() > 0)
						this.deleteRows(l, oTempRows);
					this.save();
				}
			}
			// The state returns to FINISHED, which lets checkWritable accept writes again.
			this.setState(l, SqlDataset.INT_FINISHED);
		}
	}

	/**
	 * 当前是否处于直接模式
	 */
	protected boolean isDirectMode() {
		// rollbackRows uses this result to decide whether to restore rows.
		return false;
	}

	protected String getOwnerName() {
		// This name forms the connection keys for the buffers and caches and is compared with
		// "SYS" in the writability and reload checks.
		return this.schema != null ? this.schema.name : "";
	}

	/**
	 * 提交记录
	 * 
	 * @param l
	 *           当前连接
	 * @see #syncRows
	 */
	public void commitRows(SqlConnection l) throws HgException {
		// If syncRows fails, rollback runs and the exception is rethrown with the buffers kept. On
		// success the own new rows join the shared rows, both buffers are dropped, and the caches
		// of every connection and index are cleared. For example, 10 loaded rows with 2 updated in
		// this connection leave 8 in rows, and appending the 2 new versions makes 10.
		if (!this.isReadOnly() && this.rows != null) {
			try {
				this.syncRows(l); // 提交
			} catch (HgException e) {
				this.rollbackRows(l); // 回滚它
				throw e;
			}
			this.rows.addAll(this.getTempRows(l));
			this.setPendingRows(l, null); // 将oPending列表移除
			this.setTempRows(l, null); // 将oTempRows列表移除
			this.clearCaches();
			this.setState(l, SqlDataset.INT_FINISHED);
		}
	}

	/**
	 * 重读记录: 回滚当前连接的修改并恢复原记录
	 * 
	 * @param l
	 *           当前连接
	 * @see #syncRows
	 * @see #rollbackRows
	 */
	public void reloadRows(SqlConnection l) throws HgException {
		// After the storage rollback, this connection's originals return to the shared rows and
		// its new rows are discarded. getPendingRows creates an empty set if there was none. Only
		// this connection's cache entry is dropped.
		if (!this.isReadOnly() && this.rows != null) {
			this.rollbackRows(l);
			RowSet oPendingRows = this.getPendingRows(l);
			// 原记录重新加入到已加载的记录中
			this.rows.addAll(oPendingRows);
			this.setPendingRows(l, null); // 将oPending列表移除
			this.setTempRows(l, null); // 将oTempRows列表移除
			this.setCache(l, null); // 释放该表的缓冲
		}
	}

	/**
	 * 检查其他连接未提交的原记录是否符合条件,符合时不能修改
	 * 
	 * @see #updateRows
	 * @see #deleteRows
	 */
	private void checkConflicts(SqlConnection l, Condition oCond) throws HgException {
		// A null connection skips the check. Row numbers continue after the loaded rows, as in
		// selectRows.
		if (l == null)
			return;
		String sCurrSchema = SqlConnection.getConnId(l, this.getOwnerName());
		int c = this.rows.size();
		for (Iterator it = this.pendingRows.keySet().iterator(); it.hasNext();) {
			// 过滤自身连接
			String sOtherSchema = (String) it.next();
			if (sOtherSchema.equals(sCurrSchema))
				continue;
			RowSet oOtherPendingRows = (RowSet) this.pendingRows.get(sOtherSchema);
			if (oOtherPendingRows == null)
				continue;
			Row oRow;
			for (int i = 0; i < oOtherPendingRows.size(); i++) {
				c++;
				oRow = (Row) oOtherPendingRows.get(i);
				// With no condition, any other connection holding originals blocks the whole
				// update or delete. For example, if connection B has one original, a delete from A
				// without a condition throws dataset.5 with B's key.
				if (oCond == null)
					throw new HgException(Messages.format("dataset.5", new String[] { sOtherSchema }));
				// 如果有where条件判断一下
				oRow.rowno = c;
				oCond.row = oRow; // 记录当前行
				if (oCond.evaluate(l)) {
					throw new HgException(Messages.format("dataset.5", new String[] { sOtherSchema }));
				}
			}
		}
	}

	public void addFields(ArrayList sFieldNames) throws HgException {
		// The items are appended to the field list as they are, and invalidateCache then drops
		// loaded rows so the next access reloads them; read-only datasets keep their rows.
		this.fields.addAll(sFieldNames);
		// 设置后清空数据
		this.invalidateCache();
	}

	public void dropFields(ArrayList oFieldNames) throws HgException {
		// Fields are matched by name, and only the first match is removed for each item; names
		// that are not found are ignored.
		for (int i = 0; i < oFieldNames.size(); i++) {
			Field oRmF = (Field) oFieldNames.get(i);
			for (int j = 0; j < this.fields.size(); j++) {
				Field oF = (Field) this.fields.get(j);
				if (oRmF.name.equals(oF.name)) {
					this.fields.remove(j);
					break;
				}
			}
		}
		// 设置后清空数据
		this.invalidateCache();
	}

	/**
	 * The passed Field replaces the old one at the same position, taking the new name, so its
	 * other properties replace those of the old field. A name without a comma makes split()[1]
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public void renameFields(ArrayList oFieldNames) throws HgException {
		// 字段名的格式为 旧名,新名
		for (int i = 0; i < oFieldNames.size(); i++) {
			Field oReF = (Field) oFieldNames.get(i);
			String n = oReF.name.split(",")[0];
			String newName = oReF.name.split(",")[1];
			for (int j = 0; j < this.fields.size(); j++) {
				Field oF = (Field) this.fields.get(j);
				if (n.equals(oF.name)) {
					oReF.name = newName;
					this.fields.set(j, oReF);
					break;
				}
			}
		}
		// 设置后清空数据
		this.invalidateCache();
	}

	public void removeTrigger(String triggerName) {
		// Only the first trigger with the given name is removed.
		for (int i = 0; i < this.triggers.size(); i++) {
			Trigger t = (Trigger) this.triggers.get(i);
			if (t.name.equals(triggerName)) {
				// 只从内存中移走
				this.triggers.remove(i);
				break;
			}
		}
	}

	/**
	 * Empty in this class.
	 */
	public void initialize() throws HgException {
	}

	/**
	 * 清空缓冲的记录,只读记录集不清空
	 */
	public void invalidateCache() {
		// Setting rows to null makes the next ensureLoaded fetch again and reset every
		// connection's buffers. Snapshots are cleared only when indexes exist.
		if (!this.isReadOnly()) {
			this.rows = null; // 下次访问时重新读取
			if (this.indexes.size() > 0)
				this.cache.clear(); // 释放所有索引中的缓冲
		}
	}

	public String getQualifiedName() {
		// Joins the owner name and the table name with a dot.
		return this.getOwnerName() + "." + this.tableName;
	}

	public void removeIndex(String indexName) {
		// Only the first index with the given name is removed.
		for (int i = 0; i < this.indexes.size(); i++) {
			IndexCandidate oIc = (IndexCandidate) this.indexes.get(i);
			if (oIc.name.equals(indexName)) {
				this.indexes.remove(i);
				break;
			}
		}
	}

	public RowSet selectWhere(SqlConnection l, String sAlias, Condition oCond) throws HgException {
		// Passing null for the field list asks select2 for all columns of the given alias and
		// condition.
		return this.select2(l, null, sAlias, oCond);
	}

	/**
	 * 重置Dataset的所有Cache状态
	 */
	protected void clearCaches() {
		// Clears every connection's snapshot and every index cache, because committed rows change
		// what all connections see.
		this.cache.clear();
		for (int i = 0; i < this.indexes.size(); i++) {
			IndexCandidate oIc = (IndexCandidate) this.indexes.get(i);
			oIc.cache.clear();
		}
	}
}
