/*
 * Static facade that opens JDBC connections, keeps them in a shared ConnectionManager and runs SQL
 * on them by id. The id is the string form of the connection's hashCode, and results come back as
 * XML or plain strings. Both connect forms (JNDI name, or driver class and URL) store the
 * connection in an ExpiringValue whose release closes it. Later calls look the connection up by
 * id, and close removes the id. Query results become a <resultset> document with a <fields> header
 * and a <rows> body.
 */
package com.hg.jdbc;

import com.hg.util.ExpiringValue;
import com.hg.util.JndiConnector;
import com.hg.util.ConnectionManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class JdbcConnector {
	public static ConnectionManager connMgr = new ConnectionManager();
	
	public static String connect(String lookupName) throws Exception{
		Connection conn = JndiConnector.getConnection2(lookupName);
		// The entry's release closes the connection; the returned id is the key for all later
		// calls.
		connMgr.put(String.valueOf(conn.hashCode()), new ExpiringValue(conn){
			public void release() throws Exception {
				((Connection) value).close();
			}});
		return String.valueOf(conn.hashCode());
	}
	
	public static String connect(String className, String url, String user, String pass) throws Exception{
		Class.forName(className);
		Connection conn = DriverManager.getConnection(url, user, pass);
		connMgr.put(String.valueOf(conn.hashCode()), new ExpiringValue(conn){
			public void release() throws Exception {
				((Connection) value).close();
			}});
		return String.valueOf(conn.hashCode());
	}
	
	public static void close(String id) throws Exception{
		Connection conn = getConnection(id);
		// After removal, later lookups of this id return null.
		connMgr.remove(id);
	}
	
	public static String query(String id, String sql, int startIndex, int rowCount) throws Exception{
		Statement statement = null;
		try{
			// A positive startIndex needs a scrollable statement because resultToXml jumps there
			// with absolute; 0 or less reads forward only.
			if(startIndex > 0)
				statement = getConnection(id).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			else
				statement = getConnection(id).createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			return resultToXml(statement.executeQuery(sql), startIndex, rowCount);
		}finally{
			try{
				// The empty catch also covers a statement that is still null because getConnection
				// or createStatement failed, so the original exception propagates.
				statement.close();
			}catch(Exception e){}
		}
	}
	
	/**
	 * 查询全部记录，以XML字符串返回
	 * @param id
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public static String query(String id, String sql)throws Exception{
		// -1 for both means no jump and no row limit.
		return query(id, sql, -1, -1);
	}
	
	/**
	 * 有结果集时返回第一列最后一个非空值的字符串，没有非空值时返回空字符串；
	 * 没有结果集时返回更新行数
	 * @param id
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public static String queryStr(String id, String sql) throws Exception{
		Statement statement = null;
		try{
			String result = "";
			statement = getConnection(id).createStatement();
			statement.execute(sql);
			if(statement.getResultSet() != null){
				ResultSet res = statement.getResultSet();
				// Every row is read and the last non-null value in column 1 wins, e.g. "a", null,
				// "b", null gives "b".
				while(res.next()){
					Object value = res.getObject(1);
					if(value != null)
						result = value.toString();
				}
				res.close();
			}else{
				// With no result set, the update count is returned as text.
				result = String.valueOf(statement.getUpdateCount());
			}
			return result;
		}finally{
			try{
				statement.close();
			}catch(Exception e){}
		}
	}
	
	public static String execute(String id, String sql) throws Exception{
		Statement statement = null;
		try{
			statement = getConnection(id).createStatement();
			statement.execute(sql);
			if(statement.getResultSet() != null){
				// Callers tell the two outcomes apart by content: XML for a result set, or the
				// update count as a number string.
				return resultToXml(statement.getResultSet(), -1, -1);
			}else{
				return String.valueOf(statement.getUpdateCount());
			}
		}finally{
			try{
				statement.close();
			}catch(Exception e){}
		}
	}
	
	private static String resultToXml(ResultSet res, int startRowNum, int maxRows) throws Exception{
		// absolute(n) puts the cursor on row n and the loop's next() advances first, so output
		// starts at row n+1; startRowNum 10 with maxRows 5 gives rows 11 to 15.
		if(startRowNum > 0)
			res.absolute(startRowNum);
		
		Document doc = DocumentHelper.createDocument();
		Element rs = DocumentHelper.createElement("resultset");
		doc.add(rs);
		
		ResultSetMetaData meta = res.getMetaData();
		Element fields = DocumentHelper.createElement("fields");
		rs.add(fields);
		for(int i = 1 ; i <= meta.getColumnCount(); i++){
			Element field = DocumentHelper.createElement("field");
			field.addAttribute("name", meta.getColumnName(i));
			field.addAttribute("type", meta.getColumnTypeName(i));
			fields.add(field);
		}
		
		Element rows = DocumentHelper.createElement("rows");
		rs.add(rows);
		// Stops at the end of the data or after maxRows rows; a negative maxRows means no limit,
		// and 0 gives an empty <rows>.
		for(int i = 0 ; res.next() && (maxRows < 0 || i < maxRows) ; i++){
			Element row = DocumentHelper.createElement("row");
			for(int j = 1 ; j <= meta.getColumnCount() ; j++){
				Element field = DocumentHelper.createElement("field");
				Object value = res.getObject(j);
				// A null value still adds an empty field, so field positions keep matching the
				// header.
				if(value != null)
					field.setText(value.toString());
				row.add(field);
			}
			rows.add(row);
		}
		return doc.asXML();
	}
	
	private static Connection getConnection(String id) throws Exception{
		// An unknown id gives null, and query and execute then throw when they call
		// createStatement on it.
		return (Connection)connMgr.get(id);
	}
	
	public static boolean hello(String id) throws Exception{
		// Reports only whether the id is still held, not whether the connection still works.
		if(connMgr.get(id) != null)
			return true;
		else
			return false;
	}
}
