package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * A read-only table whose rows come from a query run on each read. System views leave sql empty
 * and build their rows in fetchAll.
 */
public class ViewTable extends SqlDataset {
	public String viewName;
	public String sql;
	public String delay = "0";
	public boolean systemView = false;
	/** the same list as fields */
	public ArrayList columns;

	public ViewTable() {
		super();
		// columns aliases fields, so a change to either list shows in both.
		this.columns = this.fields;
		this.readOnly = true;
	}

	public ViewTable(String viewName, Schema schema, String sql, ArrayList columns, String delay) {
		// A null column list becomes an empty one, so fields is never null.
		super(viewName, null, columns != null ? columns : new ArrayList());
		this.schema = schema;
		this.viewName = viewName;
		this.sql = sql;
		this.delay = delay;
		this.columns = this.fields;
		this.readOnly = true;
	}

	protected RowSet fetchAll(SqlConnection conn) throws HgException {
		// The query runs again on every read; no rows are kept between reads.
		RowSet rows = conn.query(sql);
		// The rows are renamed to the view's columns by position.
		RowSet result = new RowSet(QueryExecutor.copyFields(this.fields));
		// Extra query columns are dropped and missing ones stay unset, e.g. 5 query columns into a
		// 3-column view copies 3.
		int n = Math.min(rows.fieldSize(), result.fieldSize());
		for (int i = 0; i < rows.size(); i++) {
			Row row = result.add();
			for (int j = 0; j < n; j++) {
				row.set(j, rows.getCellValue(i, j));
			}
		}
		return result;
	}

	protected RowSet selectRows(SqlConnection conn, String alias, Condition cond) throws HgException {
		// The whole view is fetched before alias and condition are applied.
		return QueryExecutor.aliasRows(conn, fetchAll(conn), alias, cond);
	}
}
