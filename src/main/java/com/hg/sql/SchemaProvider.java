package com.hg.sql;

import com.hg.util.HgException;

/**
 * Supplies schemas that are not kept in a database's own map, such as JDBC connections found by
 * name. getSchema returns null when the name is unknown to the provider.
 */
public abstract class SchemaProvider extends Tracer {

	public abstract Schema getSchema(String name) throws HgException;

	public void release() {
	}

	/**
	 * As a connection's tracer (SqlConnection.tracer): registered schemas first, then this
	 * provider's.
	 */
	public Schema find(String name) throws HgException {
		// Registered schemas come first, so the provider cannot shadow them.
		Schema s = super.find(name);
		return s != null ? s : getSchema(name);
	}

	public void stop() {
		// release runs after the tracer has stopped.
		super.stop();
		release();
	}
}
