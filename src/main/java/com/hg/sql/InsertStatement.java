/*
 * Parses INSERT text in prepare into a table and owner name, an optional column list and either a
 * VALUES row or a SELECT subquery, recording which one in mode. getValueMap then evaluates each
 * VALUES expression against a connection and keys it by column name, or by F0, F1 and so on when
 * no column list was given. executeSubquery runs the subquery and, when a column list exists,
 * copies its columns by position into rows shaped like the target table. prepare must run before
 * either, since both read the state it sets.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 插入记录的语句
 * 
 */
public class InsertStatement extends SqlStatement {

	public static final int MODE_VALUES = 1; // VALUES子句插入
	public static final int MODE_SELECT = 2;// 子查询插入

	private String tableName = ""; // 表名
	private String tableAlias; // 别名
	private String ownerName = ""; // 所有者
	public int mode; // MODE_VALUES or MODE_SELECT
	private SelectColumns valuesRow; // 插入的值
	/**
	 * Column names from the optional parenthesised list, or null when the statement names none;
	 * setFieldList can replace it.
	 */
	private ArrayList fieldList;
	/**
	 * Set only in MODE_SELECT; built from the text left after the table name and column list.
	 */
	private SelectStatement subquery;

	public InsertStatement(Session session, String text) {
		super(session, text);
	}

	// 有两种应用场景 1、使用VALUES来插入记录 2、插入从子查询中得到的数据
	@Override
	public void prepare() throws HgException {
		// Parsing is plain prefix and index matching on upper-case keywords; text not starting
		// with INSERT leaves every field at its default but is still marked prepared.
		String sql = text.trim();
		if (sql.startsWith("INSERT ")) {
			sql = sql.substring(7).trim();
			if (sql.startsWith("INTO ")) {
				sql = sql.substring(5).trim();
			}
			// The table name must be followed by a space, e.g. INSERT INTO T VALUES(1) yields T,
			// while INSERT INTO T with nothing after it throws.
			if (sql.indexOf(" ") <= 0) {
				throw new HgException(Messages.getMessage("delete.4"));
			}
			String objname = sql.substring(0, sql.indexOf(" ")).trim();
			tableName = ArgSplitter.namePart(objname); // 表名
			ownerName = ArgSplitter.schemaPart(objname); // 所有者

			sql = sql.substring(sql.indexOf(" ")).trim(); // 去掉表名
			if (sql.startsWith("(")) {
				// (arg,arg,arg,arg)
				if (sql.indexOf(")") <= 0) {
					throw new HgException(Messages.getMessage("delete.1"));
				}
				// The column list ends at the first ')', so for (a, b) VALUES(1,2) the text is (a,
				// b) and the names become a and b after trimming.
				String fieldsText = sql.substring(0, sql.indexOf(")") + 1);
				// a,b,c,d
				String col = fieldsText.substring(1, fieldsText.length() - 1);
				String[] cols = col.split(",");
				fieldList = new ArrayList();
				for (int i = 0; i < cols.length; i++) {
					String colName = cols[i].trim();
					fieldList.add(new Field(colName, 12));
				}
				// 去掉列名清单
				sql = sql.substring(sql.indexOf(")") + 1).trim();
			}

			// Any SELECT after a non-VALUES prefix makes this a subquery insert; everything else,
			// including text without VALUES, is parsed as a value row.
			if (!sql.startsWith("VALUES") && sql.indexOf("SELECT") >= 0) {
				// 从子查询中获取值
				mode = MODE_SELECT;
				subquery = new SelectStatement(session, sql);
			} else {
				mode = MODE_VALUES;
				// 处理VALUES(1,2,4,5,6)
				if (sql.startsWith("VALUES")) {
					sql = sql.substring(6);
				}
				if (sql.length() <= 0) {
					throw new HgException(Messages.getMessage("delete.2"));
				}
				// Drops the first character as the opening bracket and later the last character as
				// the closing one: VALUES (1,'x') becomes the expression list 1,'x'.
				String valuesText = sql.trim().substring(1);
				if (valuesText.indexOf(")") <= 0) {
					throw new HgException(Messages.getMessage("delete.3"));
				}
				valuesText = valuesText.substring(0, valuesText.length() - 1);
				valuesRow = new SelectColumns(session, valuesText);
				valuesRow.prepare();
			}
		}
		prepared = true;
	}

	public String getTableName() {
		return tableName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public HashMap getValueMap(SqlConnection conn) throws HgException {
		HashMap insertNames = new HashMap();
		if (fieldList != null) {
			for (int i = 0; i < fieldList.size(); i++) {
				Field field = (Field) fieldList.get(i);
				// Listed columns beyond the number of values are left out, so the map can have
				// fewer entries than fieldList.
				if (i < valuesRow.columns.size()) {
					ColumnDef colDef = (ColumnDef) valuesRow.columns.get(i);
					colDef.expr.execute(conn);
					insertNames.put(field.name, colDef.expr.result);
				}
			}
		} else {
			for (int i = 0; i < valuesRow.columns.size(); i++) {
				ColumnDef colDef = (ColumnDef) valuesRow.columns.get(i);
				colDef.expr.execute(conn);
				// Without a column list keys are positional: the third value is stored under F2.
				insertNames.put("F" + i, colDef.expr.result);
			}
		}
		return insertNames;
	}

	public RowSet executeSubquery(SqlConnection conn) throws HgException {

		RowSet insertValues = null;

		subquery.execute(conn);
		insertValues = (RowSet) subquery.result;
		// Clearing the subquery's result drops its reference to the row set now owned by the
		// caller.
		subquery.result = null;
		if (fieldList != null) {
			// 列名不匹配 转换
			RowSet newRows = new RowSet(conn.getSchema(getOwnerName()).getTable(getTableName()).fields);
			for (int i = 0; i < insertValues.size(); i++) {
				Row fromRow = (Row) insertValues.get(i);
				Row row = newRows.add();
				for (int n = 0; n < fieldList.size(); n++) {
					// Mapping is by position: the n-th subquery column goes into the n-th listed
					// column.
					row.set(((Field) fieldList.get(n)).name, fromRow.get(n));
				}
			}
			insertValues = newRows;
		}

		return insertValues;
	}

	public void setFieldList(ArrayList fieldList) {
		this.fieldList = fieldList;
	}

	public ArrayList getFieldList() {
		return fieldList;
	}
}
