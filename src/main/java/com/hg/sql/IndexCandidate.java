package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An index over some columns of a table. Results are kept per connection id in cache until the
 * table changes.
 */
public class IndexCandidate {
	public String name;
	public String schema;
	public String tableName;
	public SqlDataset table;
	/** SqlExpression per indexed column */
	public ArrayList expressions = new ArrayList();
	public ArrayList columnNames = new ArrayList();
	public HashMap cache = new HashMap();

	/**
	 * True when the condition names every indexed column.
	 */
	public boolean accepts(ArrayList names) {
		// An index with no columns is never chosen.
		if (columnNames.size() == 0) {
			return false;
		}
		for (int i = 0; i < columnNames.size(); i++) {
			// Extra names in the condition are allowed; each indexed column must appear.
			if (!names.contains(columnNames.get(i))) {
				return false;
			}
		}
		return true;
	}

	public RowSet select(SqlConnection conn, String connId, ArrayList fields, String alias, Condition cond,
			ArrayList names) throws HgException {
		HashMap results = (HashMap) cache.get(connId);
		if (results == null) {
			results = new HashMap();
			cache.put(connId, results);
		}
		// The key relies on the condition text and on fields.toString(), so the same query returns
		// the same cached RowSet instance.
		String key = alias + "|" + cond.text + "|" + fields;
		RowSet rows = (RowSet) results.get(key);
		if (rows == null) {
			// Loads the whole table and filters it; the index does not narrow the scan.
			rows = QueryExecutor.aliasRowsWithColumns(conn, table.loadRows(conn), fields, alias, cond);
			results.put(key, rows);
		}
		return rows;
	}
}
