/*
 * Wraps a JDBC Connection so that closing it only clears an open flag and leaves the underlying
 * connection open. The connection stays usable through this wrapper or through getDelegate. The
 * implemented Connection methods forward their arguments unchanged to the delegate. Statements,
 * transactions and session settings therefore all live on the delegate, and the wrapper neither
 * tracks nor resets any of them. Code that needs to know whether the wrapper was released must
 * read isOpen, since isClosed reports the delegate's state instead.
 */
package com.hg.util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class PooledConnection implements Connection
{
/**
 * Starts true for a new wrapper. Only close and setOpen change it, and no forwarding method checks
 * it, so calls still reach the delegate after close.
 */
private boolean open=true;

public boolean isOpen()
{
	return open;
}

/**
 * Setting true makes isOpen report the wrapper as in use again; the delegate itself is not
 * touched.
 */
public void setOpen(boolean open)
{
	this.open=open;
}

/**
 * The connection every forwarding method dereferences. The constructor accepts any value, so a
 * null delegate fails with a NullPointerException on first use.
 */
private Connection delegate;

/**
 * Returns the raw connection. Closing it through this reference closes the database connection
 * itself, unlike close on the wrapper.
 */
public Connection getDelegate()
{
	return delegate;
}

public PooledConnection(Connection delegate)
{
	this.delegate=delegate;
}

public void clearWarnings() throws SQLException
{
	this.delegate.clearWarnings();
}

/**
 * Does not close the delegate, roll back or reset auto-commit. An open transaction, and any
 * statements created through this wrapper, remain live on the delegate after this call.
 */
public void close() throws SQLException
{
	this.open=false;
}

/**
 * Commits the delegate's current transaction, which may include work done before an earlier close
 * of the wrapper, because close ends no transaction.
 */
public void commit() throws SQLException
{
	this.delegate.commit();
}

/**
 * Statements come straight from the delegate and are not recorded here, so closing the wrapper
 * leaves them open.
 */
public Statement createStatement() throws SQLException
{
	return this.delegate.createStatement();
}

/**
 * The arguments are result set type, concurrency and holdability, in JDBC order, and are passed on
 * without checks.
 */
public Statement createStatement(int arg0,int arg1,int arg2)
		throws SQLException
{
	return this.delegate.createStatement(arg0,arg1,arg2);
}

public Statement createStatement(int arg0,int arg1) throws SQLException
{
	return this.delegate.createStatement(arg0,arg1);
}

/**
 * Reads the delegate's mode, which may still hold a value set before the last close, because close
 * resets nothing.
 */
public boolean getAutoCommit() throws SQLException
{
	return this.delegate.getAutoCommit();
}

public String getCatalog() throws SQLException
{
	return this.delegate.getCatalog();
}

public int getHoldability() throws SQLException
{
	return this.delegate.getHoldability();
}

public DatabaseMetaData getMetaData() throws SQLException
{
	return this.delegate.getMetaData();
}

public int getTransactionIsolation() throws SQLException
{
	return this.delegate.getTransactionIsolation();
}

/**
 * Returns the delegate's map as an untyped Map; any changes made to it are governed by the
 * delegate.
 */
public Map getTypeMap() throws SQLException
{
	return this.delegate.getTypeMap();
}

public SQLWarning getWarnings() throws SQLException
{
	return this.delegate.getWarnings();
}

/**
 * Reports the delegate's state, not the open flag. After close on the wrapper, this still returns
 * false while the delegate is open.
 */
public boolean isClosed() throws SQLException
{
	return this.delegate.isClosed();
}

public boolean isReadOnly() throws SQLException
{
	return this.delegate.isReadOnly();
}

public String nativeSQL(String arg0) throws SQLException
{
	return this.delegate.nativeSQL(arg0);
}

/**
 * The arguments are SQL, result set type, concurrency and holdability, in JDBC order, forwarded
 * without checks.
 */
public CallableStatement prepareCall(String arg0,int arg1,int arg2,
		int arg3) throws SQLException
{
	return this.delegate.prepareCall(arg0,arg1,arg2,arg3);
}

public CallableStatement prepareCall(String arg0,int arg1,int arg2)
		throws SQLException
{
	return this.delegate.prepareCall(arg0,arg1,arg2);
}

public CallableStatement prepareCall(String arg0) throws SQLException
{
	return this.delegate.prepareCall(arg0);
}

/**
 * Same argument order as prepareCall: SQL, result set type, concurrency and holdability.
 */
public PreparedStatement prepareStatement(String arg0,int arg1,int arg2,
		int arg3) throws SQLException
{
	return this.delegate.prepareStatement(arg0,arg1,arg2,arg3);
}

public PreparedStatement prepareStatement(String arg0,int arg1,int arg2)
		throws SQLException
{
	return this.delegate.prepareStatement(arg0,arg1,arg2);
}

public PreparedStatement prepareStatement(String arg0,int arg1)
		throws SQLException
{
	return this.delegate.prepareStatement(arg0,arg1);
}

/**
 * The array lists the indexes of the columns whose generated keys should be returned.
 */
public PreparedStatement prepareStatement(String arg0,int[] arg1)
		throws SQLException
{
	return this.delegate.prepareStatement(arg0,arg1);
}

/**
 * The array lists the names of the columns whose generated keys should be returned.
 */
public PreparedStatement prepareStatement(String arg0,String[] arg1)
		throws SQLException
{
	return this.delegate.prepareStatement(arg0,arg1);
}

public PreparedStatement prepareStatement(String arg0) throws SQLException
{
	return this.delegate.prepareStatement(arg0);
}

public void releaseSavepoint(Savepoint arg0) throws SQLException
{
	this.delegate.releaseSavepoint(arg0);
}

/**
 * Rolls back the delegate's transaction, including any uncommitted work left from before a close
 * of the wrapper.
 */
public void rollback() throws SQLException
{
	this.delegate.rollback();
}

/**
 * Savepoints belong to the delegate, so one set before a close can still be rolled back to
 * afterwards.
 */
public void rollback(Savepoint arg0) throws SQLException
{
	this.delegate.rollback(arg0);
}

/**
 * The new mode stays on the delegate after close, since close resets nothing.
 */
public void setAutoCommit(boolean arg0) throws SQLException
{
	this.delegate.setAutoCommit(arg0);
}

public void setCatalog(String arg0) throws SQLException
{
	this.delegate.setCatalog(arg0);
}

public void setHoldability(int arg0) throws SQLException
{
	this.delegate.setHoldability(arg0);
}

/**
 * Like the other setters, the flag persists on the delegate across close of the wrapper.
 */
public void setReadOnly(boolean arg0) throws SQLException
{
	this.delegate.setReadOnly(arg0);
}

public Savepoint setSavepoint() throws SQLException
{
	return this.delegate.setSavepoint();
}

public Savepoint setSavepoint(String arg0) throws SQLException
{
	return this.delegate.setSavepoint(arg0);
}

/**
 * The isolation level stays on the delegate after close and applies to all later work on it.
 */
public void setTransactionIsolation(int arg0) throws SQLException
{
	this.delegate.setTransactionIsolation(arg0);
}

/**
 * The map is installed on the delegate and persists across close of the wrapper.
 */
public void setTypeMap(Map arg0) throws SQLException
{
	this.delegate.setTypeMap(arg0);
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#createArrayOf(java.lang.String, java.lang.Object[])
 */
public Array createArrayOf(String arg0,Object[] arg1) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.createArrayOf(String, Object[])\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#createBlob()
 */
public Blob createBlob() throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.createBlob()\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#createClob()
 */
public Clob createClob() throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.createClob()\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#createNClob()
 */
public NClob createNClob() throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.createNClob()\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#createSQLXML()
 */
public SQLXML createSQLXML() throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.createSQLXML()\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#createStruct(java.lang.String, java.lang.Object[])
 */
public Struct createStruct(String arg0,Object[] arg1) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.createStruct(String, Object[])\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#getClientInfo(java.lang.String)
 */
public String getClientInfo(String arg0) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.getClientInfo(String)\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#getClientInfo()
 */
public Properties getClientInfo() throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.getClientInfo()\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#getSchema()
 */
public String getSchema() throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.getSchema()\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#getNetworkTimeout()
 */
public int getNetworkTimeout() throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.getNetworkTimeout()\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#setSchema(java.lang.String)
 */
public void setSchema(String schema) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.setSchema(String)\n");
}

/*
 * (non-Javadoc)
 * 
 * @see
 * java.sql.Connection#setClientInfo(java.lang.String, java.lang.String)
 */
public void setClientInfo(String arg0,String arg1) throws SQLClientInfoException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.setClientInfo(String, String)\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#setClientInfo(java.util.Properties)
 */
public void setClientInfo(Properties arg0) throws SQLClientInfoException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.setClientInfo(Properties)\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
 */
public boolean isWrapperFor(Class iface) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Wrapper.isWrapperFor(Class)\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#abort(java.util.concurrent.Executor)
 */
public void abort(Executor executor) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.abort(Executor)\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Wrapper#unwrap(java.lang.Class)
 */
public Object unwrap(Class arg0) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Wrapper.unwrap(Class)\n");
}

/*
 * (non-Javadoc)
 * 
 * @see java.sql.Connection#isValid(int)
 */
public boolean isValid(int timeout) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.isValid(int)\n");
}

/*
 * (non-Javadoc)
 * 
 * @see
 * java.sql.Connection#setNetworkTimeout(java.util.concurrent.Executor, int)
 */
public void setNetworkTimeout(Executor executor,int milliseconds) throws SQLException
{
	throw new Error("Unresolved compilation problem: \n\tThe type DbPoolConn must implement the inherited abstract method Connection.setNetworkTimeout(Executor, int)\n");
}

}
