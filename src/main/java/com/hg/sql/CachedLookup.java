/*
 * Builds a key-to-value map from two table columns on the first lookup and answers later lookups
 * from it until reset drops both the rows and the map.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * A key -> value dictionary over two columns of a table, loaded on first use and kept until
 * reset.
 */
public class CachedLookup {
	public SqlDataset table;
	public String keyField;
	public String valueField;
	private RowSet rows;
	private HashMap values;

	public CachedLookup(SqlDataset table, String keyField, String valueField) {
		this.table = table;
		this.keyField = keyField;
		this.valueField = valueField;
	}

	public synchronized RowSet loadRows(SqlConnection conn) throws HgException {
		if (rows == null) {
			rows = table.selectWhere(conn, "", null);
			values = new HashMap();
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				// Keys are compared as text; when two rows share a key, the later row's value
				// wins.
				values.put(row.getString(keyField, ""), row.get(valueField));
			}
		}
		return rows;
	}

	public Object lookup(SqlConnection conn, String key) throws HgException {
		loadRows(conn);
		Object value = values.get(key);
		// An absent key, or one whose value is null, gives "" rather than null.
		return value != null ? value : "";
	}

	public synchronized void reset() {
		rows = null;
		values = null;
	}
}
