/*
 * Runs SQL text on the owning connection. executeQuery and execute cast it to SocketConnection and
 * link any paged result set back to this statement, while executeUpdate passes the text straight
 * through.
 */
package com.hg.jdbc;

import com.hg.util.QueryResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class HgQueryStatement extends HgStatement {
	public HgQueryStatement() {
		super();
	}

	public HgQueryStatement(BaseConnection conn) {
		super(conn);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		HgPagedResultSet rs = (HgPagedResultSet) ((SocketConnection) this.owner).executeQuery(sql);
		rs.statement = this;
		return rs;
	}

	public int executeUpdate(String sql) throws SQLException {
		return this.owner.executeUpdate(sql);
	}

	/**
	 * True when the result is a row set, false for an update count.
	 */
	public boolean execute(String sql) throws SQLException {
		QueryResult resultSet = ((SocketConnection) this.owner).execute(sql);
		// 9001: row set result, -5: update count result
		if (resultSet.type == 9001) {
			this.resultSet = (HgPagedResultSet) resultSet.value;
			// A new row set resets moreResultsIndex to 0.
			moreResultsIndex = 0;
			((HgPagedResultSet) this.resultSet).statement = this;
			this.updateCount = 1;
		} else if (resultSet.type == -5) {
			this.resultSet = null;
			// The value's text is parsed as the count, so a reply of "3" gives updateCount 3.
			this.updateCount = Integer.parseInt(resultSet.value.toString());
		} else {
			// Any other result type leaves no result set and sets updateCount to -1.
			this.resultSet = null;
			this.updateCount = -1;
		}
		return this.resultSet != null;
	}
}
