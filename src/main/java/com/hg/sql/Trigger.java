package com.hg.sql;

import com.hg.data.Row;

/**
 * A row trigger of a table; every event does nothing unless a subclass overrides it.
 */
public class Trigger {
	public String name;
	public String schema;
	public String table;

	/**
	 * Overrides may throw any exception, as the signature declares Exception.
	 */
	public void beforeInsert(DbConn conn, Row data) throws Exception {
	}

	public void afterInsert(DbConn conn, Row data) throws Exception {
	}

	public void beforeDelete(DbConn conn, Row data) throws Exception {
	}

	public void afterDelete(DbConn conn, Row data) throws Exception {
	}

	/**
	 * Updates receive both the old and the new row so an override can compare them.
	 */
	public void beforeUpdate(DbConn conn, Row oldData, Row newData) throws Exception {
	}

	public void afterUpdate(DbConn conn, Row oldData, Row newData) throws Exception {
	}
}
