/*
 * An HgConnection that works through a session of the proxy engine while keeping an external JDBC
 * connection. The constructor makes sure HgProxyDriver is initialised from the real connection's
 * metadata and takes a fresh session. It stores the real connection in that session's statement
 * cache under "$PROXY_CONNECTION$". close ends the session and also closes the real connection
 * when closeUnderlying is set.
 */
package com.hg.jdbc;

import com.hg.util.HgException;
import com.hg.util.SqlWrapperException;

import java.sql.Connection;
import java.sql.SQLException;

public class HgProxyConnection extends HgConnection {
	private Connection realConnection;
	private boolean closeUnderlying = false;

	protected HgProxyConnection(Connection realConnection) throws SQLException {
		this(realConnection, false);
	}

	public HgProxyConnection(Connection realConnection, boolean closeUnderlying)
			throws SQLException {
		super();
		// Initialisation runs again whenever isInited is false, including after the earlier
		// schema's connection was closed; schema name and init SQL are empty here.
		if (!HgProxyDriver.isInited())
			HgProxyDriver.init(realConnection.getMetaData(), "", "");
		this.session = HgProxyDriver.getConn();
		this.url = new StringBuffer("jdbc:hg:loc:").append(session.database.name).toString();
		this.user = session.session.name;
		this.session.statementCache.put("$PROXY_CONNECTION$", realConnection);
		this.realConnection = realConnection;
		this.closeUnderlying = closeUnderlying;
	}

	public HgProxyConnection() throws SQLException {
		super();
	}

	public void close() throws SQLException {
		try {
			session.close();
		} catch (HgException e) {
			throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
		}finally{
			// Inside finally, so the real connection is closed even when closing the session
			// throws.
			if (closeUnderlying){
				realConnection.close();
			}
		}
	}
}
