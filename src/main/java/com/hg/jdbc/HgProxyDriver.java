/*
 * Routes jdbc:hg:proxy:<driverClass>:<realUrl> connections through a proxy database that exposes
 * an external JDBC connection as a schema. The static proxyDatabase, proxySchema and inited fields
 * are shared by all callers. One of the two init methods must run before getConn, which logs in on
 * proxyDatabase. connect loads the named driver class and opens the real connection through
 * DriverManager. It then hands that connection to HgProxyConnection with closeUnderlying set, and
 * that class calls init when needed.
 */
package com.hg.jdbc;

import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.virtualdb.DatabaseManager;
import com.hg.virtualdb.DatabaseManager2;
import com.hg.virtualdb.JdbcConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 本类为代理Jdbc连接类
 */
public class HgProxyDriver implements Driver {

	private static String proxyPrefix = "jdbc:hg:proxy:";
	protected static DatabaseManager2 proxyDatabase;
	private static boolean inited;
	private static JdbcConnection proxySchema;
	
	/**
	 * 当类被第一次加载时，本块执行。
	 */
	static{
		try{
			DriverManager.registerDriver(new HgProxyDriver());
		}
		catch(SQLException e){
			Log.error(HgException.getStackTraceMsg(e));
		}
		inited = false;
	}
	
	public HgProxyDriver() {
	}

	// 返回一个HgProxyConnection连接对象
	public Connection connect(String url, Properties props) throws SQLException {
		if(this.acceptsURL(url)){
			String userName = props.getProperty("user");
			String pass = props.getProperty("password");
			// This repeats the acceptsURL test, so this branch is taken whenever acceptsURL
			// passed.
			if(url.toLowerCase().startsWith(proxyPrefix)){
				String realUrl = url.substring(proxyPrefix.length());
				// 前缀之后第一个冒号之前的内容为实际的driverClassName
				String realDriverClassName = "";
				// The part before the first colon names the driver class, e.g. "a.b.Drv:jdbc:x:db"
				// gives class "a.b.Drv" and real URL "jdbc:x:db"; no colon, or a colon at index 0,
				// returns null.
				if (realUrl.indexOf(":") > 0) {
					realDriverClassName = realUrl.substring(0, realUrl.indexOf(":"));
					try {
						Class.forName(realDriverClassName);
					} catch (ClassNotFoundException e) {
						throw new SQLException(e.getMessage());
					}
					// The caller's user and password go to the real database; true makes closing
					// the proxy connection close the real one too.
					return new HgProxyConnection(DriverManager.getConnection(realUrl.substring(realUrl.indexOf(":") + 1), userName, pass), true);
				}
				return null;
			}
			return null;
		}else{
			return null;
		}
	}
	
	public boolean acceptsURL(String url) throws SQLException {
		return url.toLowerCase().startsWith(proxyPrefix);
	}

	public DriverPropertyInfo[] getPropertyInfo(String arg0, Properties arg1) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}
	
	/**
	 * 生成一个SqlConnection
	 * @return SqlConnection
	 * @throws SQLException
	 */
	public static SqlConnection getConn() throws SQLException {
		try {
			// Each session logs in with the fixed "HG"/"hg" credentials, whatever user the URL was
			// opened with; proxyDatabase must already be set by init.
			return proxyDatabase.login("HG", "hg");
		} catch (HgException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Uses the in-memory "$RAM" source and registers a JdbcConnection schema over the connection
	 * behind dbmeta. That schema becomes user HG's default, and a non-empty initSql then runs once
	 * in a short-lived session. Any failure becomes an SQLException that carries only the message.
	 */
	public static void init(DatabaseMetaData dbmeta, String 模式, String initSql) throws SQLException {
		try {
			proxyDatabase = (DatabaseManager2) DatabaseManager.getInstance().sourceMap.get("$RAM");
			JdbcConnection ss = proxySchema = new JdbcConnection(模式, dbmeta.getConnection());
			// With auto-commit on, each statement sent through the proxy is committed on its own.
			ss.connection.setAutoCommit(true);
			proxyDatabase.schemas.put(ss.name, ss);
			// As HG's default schema, unqualified names in sessions from getConn resolve against
			// the proxied connection.
			proxyDatabase.getUser("HG").defaultSchema = ss.name;
			if(initSql != null && initSql.length() > 0){
				SqlConnection client = getConn();
				try{
					client.execute(initSql);
				}finally{
					// The init session is closed even when initSql fails.
					client.close();
				}
			}
			// inited is set only after every step above has succeeded.
			inited = true;
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	/**
	 * Builds a separate "$PROXY" DatabaseManager2 from dataSource and registers it under its
	 * dbName; the named schema must be a JDBC schema, or the call fails with SQLException.
	 */
	public static void init(String dataSource, String 模式) throws SQLException {
		try {
			proxyDatabase = new DatabaseManager2("$PROXY", dataSource);
			DatabaseManager.getInstance().sourceMap.put(proxyDatabase.dbName, proxyDatabase);
			Schema ss = proxyDatabase.getSchema(模式);
			if(ss instanceof JdbcConnection){
				(proxySchema = (JdbcConnection)ss).connection.setAutoCommit(true);
			}else{
				throw new HgException("模式" + 模式 + "不是JDBC模式");
			}
			inited = true;
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * False again once the real connection the JDBC schema was made with is closed: the next
	 * connection then makes the schema anew.
	 */
	public static boolean isInited() throws SQLException {
		// The short-circuit keeps proxySchema from being read before any init has set it.
		return inited && !proxySchema.connection.isClosed();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException(Messages.message);
	}
}
