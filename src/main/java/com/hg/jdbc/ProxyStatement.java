/*
 * Statement that sends SQL straight to its HgConnection. executeQuery and executeUpdate delegate
 * directly. execute calls runQuery and sorts the result into either a result set or an update
 * count.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 通过连接直接执行SQL的Statement
 */
public class ProxyStatement extends HgStatement {
	private HgConnection connection = null;
	
	public ProxyStatement(HgConnection connection) {
		super();
		this.connection = connection;
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeQuery(java.lang.String)
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		return connection.executeQuery(sql);
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#executeUpdate(java.lang.String)
	 */
	public int executeUpdate(String sql) throws SQLException {
		return connection.executeUpdate(sql);
	}

	/* (non-Javadoc)
	 * @see java.sql.Statement#execute(java.lang.String)
	 */
	public boolean execute(String sql) throws SQLException {
		Object result = connection.runQuery(sql);
		// A RowSet is wrapped as the current result set. Any other result's text is parsed as the
		// update count, and text that is not a number, or a null result, gives -1.
		if(result instanceof RowSet){
			resultSet = new HgResultSet(connection, (RowSet)result);
			moreResultsIndex = 0;
			this.updateCount = 1;
		}else{
			resultSet = null;
			try{
				updateCount = Integer.parseInt(result.toString());
			}catch(Exception e){
				updateCount = -1;
			}
		}
		return resultSet != null;
	}

}
