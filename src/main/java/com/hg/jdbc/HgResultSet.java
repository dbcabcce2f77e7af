/*
 * A result set over an in-memory RowSet. Closing clears the rows and drops them, and wraps any
 * failure in a SqlWrapperException.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.SqlWrapperException;

import java.sql.SQLException;

public class HgResultSet extends BaseResultSet {

	public HgResultSet(RowSet rs) {
		this.rowSet = rs;
	}

	/**
	 * The connection lets getClob/getBlob reach the large objects the values name.
	 */
	public HgResultSet(java.sql.Connection connection, RowSet rs) {
		super(connection);
		this.rowSet = rs;
	}



	@Override
	public void close() throws SQLException {
		// The initialized flag makes a second close do nothing, since rowSet is null by then.
		if (!initialized) {
			try {
				this.rowSet.clear();
			} catch (Exception e) {
				throw new SqlWrapperException(e.getMessage(), HgException.getStackTraceMsg(e));
			}
			this.rowSet = null;
			initialized = true;
		}
	}
}
