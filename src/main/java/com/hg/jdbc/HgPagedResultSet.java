/*
 * A result set that keeps one page of rows from a socket connection. When absolute moves outside
 * that page, it fetches the page holding the target row, using the sql, the page offset and
 * fetchSize. totalRows holds the full count, while rowSet holds only the current page.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;

import java.sql.SQLException;
import java.util.ArrayList;

public class HgPagedResultSet extends BaseResultSet {
	private int totalRows = 0;
	private String sql;
	public int getRowCount() {
		return totalRows;
	}

	public HgPagedResultSet() {
		super();
	}

	public HgPagedResultSet(SocketConnection con, String sql, ArrayList rows, int totalRows) {
		super(con);
		this.sql = sql;
		this.totalRows = totalRows;
		this.rowSet = new RowSet(rows);
	}

	public HgPagedResultSet(SocketConnection con, RowSet rows) {
		// Wraps rows that are already fully fetched: the total and fetchSize both equal its size
		// and sql is empty, so the whole set is one page.
		super(con);
		this.sql = "";
		this.totalRows = rows.size();
		this.rowSet = rows;
		this.fetchSize = rows.size();
	}

	protected int pageOffset = 0;

	private void loadPage() throws SQLException {
		this.rowSet = ((SocketConnection) connection).fetchRows(this.sql, pageOffset, fetchSize);
	}

	public void close() throws SQLException {
		// The initialized flag makes close release the server result only once.
		if (!initialized) {
			((SocketConnection) connection).closeResult(this.sql);
			initialized = true;
		}
	}

	public int getRow() throws SQLException {
		return pageOffset + this.cursor + 1;
	}

	public boolean absolute(int row) throws SQLException {
		// An empty page while rows remain on the server is filled at the current pageOffset before
		// the range check.
		if (this.rowSet.size() == 0 && this.totalRows > 0) {
			loadPage();
		}
		if (row >= 1 && row <= this.totalRows) {
			if (row <= pageOffset || row > (pageOffset + this.fetchSize)) {

				// With fetchSize 50 and row 120, integer division gives 119/50 = 2, so pageOffset
				// becomes 100; the cursor is then 119 % 50 = 19, and getRow returns 120.
				pageOffset = (int) (Math.floor((row - 1) / this.fetchSize) * this.fetchSize);
				loadPage();
			}
			this.cursor = ((row - 1) % this.fetchSize);
		}
		// True for any row from 1 to totalRows; a row outside that range leaves the page and the
		// cursor as they were.
		return row > 0 && row < this.totalRows + 1;
	}
}
