package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;

/**
 * Traces a connection: schemas registered here are used by the connection in place of the
 * database's own, until the tracer is stopped.
 */
public class Tracer {
	private HashMap schemas = new HashMap();
	private boolean stopped = false;

	public void register(String name, Schema schema) {
		schemas.put(name, schema);
	}

	public Schema find(String userName) throws HgException {
		// After stop every lookup gives null, so the connection falls back to the database's own
		// schemas.
		if (stopped) {
			return null;
		}
		return (Schema) schemas.get(userName);
	}

	public void stop() {
		stopped = true;
		// Registrations made after stop are stored but never found.
		schemas.clear();
	}
}
