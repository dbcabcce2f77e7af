/*
 * Parses URLs of the form jdbc:hg:(net|nets|http):@host:port:dbName[:certFileName] and opens a
 * remote connection. The http form goes to HttpConnection, and the two socket forms go to
 * SocketConnection, with nets turning on SSL. Loading the class registers one instance with
 * DriverManager. connect checks acceptsURL first, so other URLs get null and DriverManager can try
 * another driver.
 */
package com.hg.jdbc;

import com.hg.util.HgException;
import com.hg.util.Log;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 使用JDBC远程连接数据库服务器。在程序开始初始化的时候，必须加载本类，例如：<br />
 * Class.forName(&quot;com.hg.jdbc.HgDriver&quot;); 驱动注册在static块中完成。
 */

public class HgDriver implements Driver {

	/**
	 * 当类被第一次加载时，本块执行。
	 */
	static {
		try {
			// A registration failure is only logged, so loading the class still succeeds.
			DriverManager.registerDriver(new HgDriver());
		} catch (SQLException e) {
			Log.error(HgException.getStackTraceMsg(e));
		}
	}

	public HgDriver() {
	}

	public Connection connect(String url, Properties props) throws SQLException {
		if (this.acceptsURL(url)) {
			String user = props.getProperty("user");
			String pass = props.getProperty("password");
			String host = "";
			int port = 0;
			String dbName = "";
			String certFileName = "";
			boolean ssl = false;
			boolean useHttp = false;
			try {
				// "jdbc:hg:(net|nets|http):@host:port:dbName[:certFileName]"

				String[] ps = null;
				// The prefix lengths 13 and 14 cut the URL just after "@", e.g.
				// "jdbc:hg:net:@db1:2007:sales" gives ps = {"db1", "2007", "sales"}.
				if (url.toLowerCase().startsWith("jdbc:hg:net:@")) {// 普通socket模式
					ps = url.substring(13).split(":");
				} else if (url.toLowerCase().startsWith("jdbc:hg:nets:@")) {// SSL
																			// Socket模式
					ps = url.substring(14).split(":");
					ssl = true;
				} else if (url.toLowerCase().startsWith("jdbc:hg:http:@")) {// HTTP方式
					useHttp = true;
					ps = url.substring(14).split(":");
				}
				// A missing part or a non-numeric port is caught below and reported as one
				// URL-format SQLException; parts after the fourth are ignored.
				host = ps[0];
				port = Integer.parseInt(ps[1]);
				dbName = ps[2];
				if (ps.length > 3)
					certFileName = ps[3];
			} catch (Exception e) {
				throw new SQLException("连接URL格式错误");
			}
			if (useHttp) {
				return new HttpConnection(host, port, dbName, user, pass);
			}
			return new SocketConnection(host, port, dbName, user, pass, ssl,
					certFileName);
		} else {
			// Returning null rather than throwing tells DriverManager this driver does not handle
			// the URL.
			return null;
		}

	}

	public boolean acceptsURL(String url) throws SQLException {
		String lowerUrl = url.toLowerCase();
		if (lowerUrl.startsWith("jdbc:hg:net:@") || lowerUrl.startsWith("jdbc:hg:nets:@")
				|| lowerUrl.startsWith("jdbc:hg:http:@"))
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
		// Throws with the shared "not implemented" message.
		throw new SQLFeatureNotSupportedException(Messages.message);
	}
}
