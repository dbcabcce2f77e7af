package com.hg.sql;

/**
 * Handle on the connection that fired a trigger or called a procedure.
 */
public class DbConn {
	/**
	 * JavaProcedure.eval receives this wrapper instead of the connection itself.
	 */
	public SqlConnection connection;

	public DbConn(SqlConnection connection) {
		this.connection = connection;
	}
}
