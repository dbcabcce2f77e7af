package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;

/**
 * A server of databases: opens connections by database name and creates or drops databases.
 * An empty database name means the server itself.
 */
public abstract class DatabaseManager {

	public abstract SqlConnection getConnection(String dbName, String user, String password) throws HgException;

	public abstract void createDatabase(String name, HashMap options) throws HgException;

	public abstract void dropDatabase(String name, boolean delFile) throws HgException;

	/**
	 * Both overloads go through getConnection, so subclasses implement only that method.
	 */
	public SqlConnection connect(String dbName, String user, String password) throws HgException {
		return getConnection(dbName, user, password);
	}

	/**
	 * The empty name connects to the server rather than to a database.
	 */
	public SqlConnection connect(String user, String password) throws HgException {
		return getConnection("", user, password);
	}
}
