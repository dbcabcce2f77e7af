/*
 * Adapts an XdocClient to the JDBC Connection interface for one source key. Statements and
 * metadata objects are given this connection. executeQuery sends the SQL with the key to queryRows
 * and turns the returned list of row maps into an HgResultSet.
 */
package com.app.doc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.jdbc.BaseConnection;
import com.hg.jdbc.HgResultSet;
import com.hg.util.HgException;
import com.hg.util.SqlWrapperException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 数据库连接 */
public class DocConnection extends BaseConnection
{
	private XdocClient dataSource;
	protected String sourceKey;
	
	public DocConnection(XdocClient dataSource,String sourceKey)throws SQLException
	{
		this.dataSource=dataSource;
		this.sourceKey=sourceKey;
	}
	
	public DatabaseMetaData getMetaData() throws SQLException
	{
		return new DocMetaData(this);
	}
	
	public Statement createStatement() throws SQLException
	{
		return new DocStatement(this);
	}
	
    public Statement createStatement(int resultSetType,int resultSetConcurrency) throws SQLException
    { return new DocStatement(this);
    }
    
    public ResultSet executeQuery(String sql) throws SQLException
    {
    	try
    	{
		    RowSet rs=null;
		    List rows=dataSource.queryRows(sourceKey,sql);
		    for(int i=0;i<rows.size();i++)
		    {
		    	HashMap m=(HashMap)rows.get(i);
		    	if(i==0)
		    	{
		    		// Column names come from the comma-separated "$fields$" entry of the first row
		    		// only. A first row without it fails on split, and that failure is rethrown as
		    		// SqlWrapperException.
		    		String fields=(String)m.get("$fields$");
		    		String[] da=fields.split(",");
		    		ArrayList columns=new ArrayList();
		    		for(int j=0;j<da.length;j++)
		    		{
		    			columns.add(new Field(da[j]));
		    		}
		    		rs=new RowSet(columns);
		    	}
		    	rs.add().setData(m);
		    }
		    // An empty row list gives an empty RowSet rather than null.
		    if(rs==null){ rs=new RowSet(); }
		    return new HgResultSet(rs);
    	}
		catch(Exception ex)
		{
			 throw new SqlWrapperException(ex.getMessage(),HgException.getStackMsg(ex));
		}
    }
}
