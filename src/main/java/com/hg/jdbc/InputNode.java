/*
 * Serves requests from one client over one JDBC connection and keeps query results in memory
 * between requests. handle() dispatches on the command. execute and query run SQL on a new
 * Statement, copy the whole result into a RowSet and register it under an id; fetch_rows returns
 * slices of that stored RowSet, and close_res drops it. Every outcome, errors included, comes back
 * as an XmlResponse rather than an exception.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Request;
import com.hg.util.XmlResponse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One client connection of JdbcServer: a real JDBC connection and the result sets opened on it.
 * It answers the commands execute, query, fetch_rows and close_res in the form the virtual
 * database's server uses (res_type/res, resid/count/fields, rowset).
 */
public class InputNode {
	private Connection connection;
	/**
	 * Maps result id strings to fully read RowSets; entries stay until close_res or disconnect().
	 */
	private HashMap openResults = new HashMap();

	public InputNode(Connection connection) {
		this.connection = connection;
	}

	public String getId() {
		return String.valueOf(connection.hashCode());
	}

	public String getDbName() throws SQLException {
		return connection.getMetaData().getDatabaseProductName();
	}

	/**
	 * The stored results are cleared first, so they are released even when close() throws.
	 */
	public void disconnect() throws SQLException {
		openResults.clear();
		connection.close();
	}

	public XmlResponse handle(Request req) {
		XmlResponse resp = new XmlResponse();
		try {
			if (req.cmd.equals("execute")) {
				Statement st = connection.createStatement();
				try {
					// true means the first result is a result set, which is stored and described.
					// Otherwise res carries the update count, and each case is marked by its own
					// res_type code.
					if (st.execute(req.getStringValue("sql"))) {
						resp.set("res_type", String.valueOf(9001));
						fillResultMeta(toRowSet(st.getResultSet()), resp);
					} else {
						resp.set("res_type", String.valueOf(-5));
						resp.set("res", String.valueOf(st.getUpdateCount()));
					}
				} finally {
					// The statement can be closed here because toRowSet has already read every row
					// and closed the ResultSet.
					st.close();
				}
			} else if (req.cmd.equals("query")) {
				Statement st = connection.createStatement();
				try {
					fillResultMeta(toRowSet(st.executeQuery(req.getStringValue("sql"))), resp);
				} finally {
					st.close();
				}
			} else if (req.cmd.equals("fetch_rows")) {
				RowSet rs = (RowSet) openResults.get(req.getStringValue("resid"));
				if (rs == null)
					throw new HgException("结果集" + req.getStringValue("resid") + "不存在");
				int offset = Integer.parseInt(req.getStringValue("offset"));
				int count = Integer.parseInt(req.getStringValue("count"));
				RowSet data = new RowSet(rs.cloneFields());
				// Copies rows from offset up to offset+count, clipped at the end of the set. With
				// offset 10 and count 5 on 12 rows, this gives rows 10 and 11; an offset past the
				// end gives an empty rowset with the same fields.
				for (int i = offset; i < offset + count && i < rs.size(); i++) {
					data.add(rs.get(i));
				}
				resp.set("rowset", data);
			} else if (req.cmd.equals("close_res")) {
				// Removing an unknown id is not an error, and the reply still succeeds.
				openResults.remove(req.getStringValue("resid"));
			} else {
				throw new HgException("无效命令" + req.cmd);
			}
			resp.success = true;
		} catch (Exception e) {
			resp.success = false;
			resp.errMsg = e.getMessage();
			resp.causeMsg = HgException.getStackTraceMsg(e);
		}
		return resp;
	}

	/**
	 * Reads the entire result into memory, with one Field per column named by its label, and
	 * always closes the ResultSet, even when reading fails.
	 */
	private static RowSet toRowSet(ResultSet rs) throws Exception {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			ArrayList fields = new ArrayList();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				fields.add(new Field(meta.getColumnLabel(i), meta.getColumnType(i)));
			}
			RowSet rows = new RowSet(fields);
			while (rs.next()) {
				Row row = rows.add();
				for (int i = 1; i <= fields.size(); i++) {
					row.set(i - 1, rs.getObject(i));
				}
			}
			return rows;
		} finally {
			rs.close();
		}
	}

	private void fillResultMeta(RowSet rs, XmlResponse resp) throws HgException {
		// The id is the RowSet's hash code; the client sends it back in fetch_rows or close_res.
		String id = String.valueOf(rs.hashCode());
		openResults.put(id, rs);
		ArrayList list = new ArrayList();
		// The description is itself a rowset typed VARCHAR (12) and BIGINT (-5) in java.sql.Types,
		// with one row per result column; the type code is sent as text.
		list.add(new Field("fname", 12));
		list.add(new Field("ftype", -5));
		RowSet meta = new RowSet(list);
		for (int i = 0; i < rs.fieldSize(); i++) {
			Row item = meta.add();
			item.set("fname", rs.fieldAt(i).name);
			item.set("ftype", String.valueOf(rs.fieldAt(i).type));
		}
		resp.set("resid", id);
		resp.set("count", String.valueOf(rs.size()));
		resp.set("fields", meta);
	}
}
