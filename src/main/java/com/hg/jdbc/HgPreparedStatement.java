/*
 * Holds one SQL string and runs it on a socket connection. The no-argument execute, executeQuery
 * and executeUpdate pass that string to the string-taking versions inherited from
 * HgQueryStatement, so the text is sent as it stands. Results follow the inherited rules: execute
 * stores a paged result set or an update count on this statement, executeQuery returns a paged
 * result set linked back to it, and executeUpdate returns the connection's count. Metadata is read
 * from whatever result set the last execute left behind.
 */
package com.hg.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class HgPreparedStatement extends HgQueryStatement implements PreparedStatement {

	/**
	 * Public and empty by default. The no-argument execute methods read it at call time, so
	 * assigning it changes what the next execute sends.
	 */
	public String sql = "";

	/**
	 * Starts with an empty SQL string, for callers that assign sql afterwards.
	 */
	public HgPreparedStatement(SocketConnection socketConnection) {
		this(socketConnection, "");
	}

	/**
	 * The connection is passed up the HgQueryStatement chain, whose methods later cast this.owner
	 * to SocketConnection.
	 */
	public HgPreparedStatement(SocketConnection connection, String sql) {
		super(connection);
		this.sql = sql;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return executeQuery(this.sql);
	}

	@Override
	public int executeUpdate() throws SQLException {
		return executeUpdate(this.sql);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {

	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {

	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {

	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {

	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {

	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {

	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {

	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {

	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {

	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {

	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {

	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {

	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {

	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {

	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {

	}

	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {

	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {

	}

	@Override
	public void clearParameters() throws SQLException {

	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {

	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {

	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {

	}

	@Override
	public boolean execute() throws SQLException {
		return execute(sql);
	}

	@Override
	public void addBatch() throws SQLException {

	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {

	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {

	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {

	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {

	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {

	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		if (this.resultSet != null) {
			return this.resultSet.getMetaData();
		}
		return null;
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {

	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {

	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {

	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {

	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {

	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
	}

}
