package com.sollatec.swing;

import java.sql.Connection;

import com.hg.data.RowSet;
import com.hg.util.HgException;

/**
 * A query session over a database connection, as the database trees browse it. The session the
 * program opens is com.app.doc.QueryRunner.
 */
public interface DbSession {
	/**
	 * Runs a query and returns its rows.
	 */
	RowSet query(String sql) throws HgException;

	/**
	 * The connection the session queries over.
	 */
	Connection getConnection();
}
