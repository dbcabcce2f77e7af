/*
 * Opens in-process connections for URLs starting with jdbc:hg:loc: (any case), taking everything
 * after that prefix as the database name. connect gets the DatabaseManager singleton the first
 * time it is needed and asks it for a connection by name, user and password. It wraps the result
 * in HgConnection. Engine HgExceptions are rewrapped as SqlWrapperException so callers see
 * SQLException.
 */
package com.hg.jdbc;

import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.SqlWrapperException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 使用JDBC在本地访问数据库，连接不经过网络。<br />
 * 在程序开始初始化的时候，必须加载本类，例如：<br />
 * Class.forName(&quot;com.hg.jdbc.HgLocDriver&quot;); 请在调用本包中其它类之前加载本类。
 */
public class HgLocDriver implements Driver {
	private com.hg.virtualdb.DatabaseManager db;

	static {
		try {
			DriverManager.registerDriver(new HgLocDriver());
		} catch (SQLException e) {
			Log.error(HgException.getStackTraceMsg(e));
		}
	}

	public HgLocDriver() {
	}

	// URL中jdbc:hg:loc:之后为数据库名称
	// 返回一个HgConnection连接对象
	public Connection connect(String url, Properties props) throws SQLException {
		if (this.acceptsURL(url)) {
			String userName = props.getProperty("user");
			String pass = props.getProperty("password");
			// The prefix is 12 characters, so "jdbc:hg:loc:demo" gives "demo"; an empty name is
			// passed on unchanged.
			String dbName = url.substring(12);
			try {
				// The manager is fetched once per driver instance and reused by later connects on
				// the registered instance.
				if(this.db == null){
					this.db = com.hg.virtualdb.DatabaseManager.getInstance();
				}
				return new HgConnection(db.getConnection(dbName, userName, pass));
			} catch (HgException e) {
				throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());
			}
			
		}
		return null;
	}

	public boolean acceptsURL(String url) throws SQLException {
		// The length check keeps substring from throwing on URLs shorter than the prefix.
		if (url.length() >= 12 && url.substring(0, 12).equalsIgnoreCase("jdbc:hg:loc:"))
			return true;
		else
			return false;
	}

	public DriverPropertyInfo[] getPropertyInfo(String arg0, Properties arg1)
			throws SQLException {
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

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException(Messages.message);
	}
}
