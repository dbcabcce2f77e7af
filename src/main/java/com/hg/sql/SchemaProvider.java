package com.hg.sql;

import com.hg.util.HgException;

/**
 * Supplies schemas that are not kept in a database's own map, such as JDBC connections found by
 * name. getSchema returns null when the name is unknown to the provider.
 */
public abstract class SchemaProvider {

	public abstract Schema getSchema(String name) throws HgException;

	public void release() {
	}
}
