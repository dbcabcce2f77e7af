/*
 * Holds a large-object locator and a connection, and runs one-value queries. executeScalar returns
 * the first column of the first row, then closes the result set and the statement.
 */
package com.hg.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LobBase {
	protected String locator;
	private Connection connection;

	public LobBase(Connection connection, String locator) {
		this.connection = connection;
		this.locator = locator;
	}

	public Object executeScalar(String sql) throws SQLException {
		Statement s = this.connection.createStatement();
		ResultSet r = s.executeQuery(sql);
		r.next();
		Object o = r.getObject(1);
		r.close();
		s.close();
		return o;
	}
}
