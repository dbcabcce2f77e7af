/*
 * Runs one fixed SQL text through the statement methods it inherits from ProxyStatement, while
 * presenting the PreparedStatement interface. The text is kept in the public sql field, set by a
 * constructor or assigned directly. The no-argument executeQuery, executeUpdate and execute
 * methods read that field at call time and pass it to the inherited String overloads. Every
 * parameter setter, clearParameters and addBatch has an empty body, so values bound through them
 * never reach the executed text. Metadata comes from the inherited resultSet field, and parameter
 * metadata is always null.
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

/**
 * <p>LocPreparedStatement class.</p>
 *
 */
public class LocPreparedStatement 
  extends ProxyStatement implements PreparedStatement
{
  /**
   * Public and mutable, so assigning a new text after construction changes what the next
   * no-argument execute, executeQuery or executeUpdate call runs; nothing here checks it for null.
   */
  public String sql = "";

  /**
   * <p>Constructor for LocPreparedStatement.</p>
   *
   * @param c a {@link com.hg.jdbc.HgConnection} object
   */
  public LocPreparedStatement(HgConnection c)
  {
    // Delegates with an empty text, so the statement has nothing meaningful to run until the
    // public sql field is assigned.
    this(c, "");
  }

  /**
   * <p>Constructor for LocPreparedStatement.</p>
   *
   * @param c a {@link com.hg.jdbc.HgConnection} object
   * @param s a {@link java.lang.String} object
   */
  public LocPreparedStatement(HgConnection c, String s)
  {
    // The connection goes only to ProxyStatement, whose inherited execute overloads do the actual
    // work for this class.
    super(c);
    // The text is stored exactly as given; a null s stays null and is later passed unchanged to
    // the inherited String overloads.
    sql = s;
  }

  /** {@inheritDoc} */
  public ResultSet executeQuery()
    throws SQLException
  {
    // The stored text is read at call time and sent unchanged, so any placeholders in it are not
    // filled with values, because the setters keep nothing.
    return executeQuery(sql);
  }

  /** {@inheritDoc} */
  public int executeUpdate()
    throws SQLException
  {
    // The update count is whatever the inherited executeUpdate(String) returns for the stored
    // text.
    return executeUpdate(sql);
  }


  /** {@inheritDoc} */
  public void setNull(int parameterIndex, int sqlType)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setBoolean(int parameterIndex, boolean b)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setByte(int parameterIndex, byte b)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setShort(int parameterIndex, short s)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setInt(int parameterIndex, int i)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setLong(int parameterIndex, long l)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setFloat(int parameterIndex, float f)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setDouble(int parameterIndex, double d)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setBigDecimal(int parameterIndex, BigDecimal bd)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setString(int parameterIndex, String s)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setBytes(int parameterIndex, byte [] b)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setDate(int parameterIndex, Date d)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setTime(int parameterIndex, Time t)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setTimestamp(int parameterIndex, Timestamp t)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setAsciiStream(int parameterIndex, InputStream x, int length)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setUnicodeStream(int parameterIndex, InputStream x, int length)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setBinaryStream(int parameterIndex, InputStream x, int length)
    throws SQLException{}

  /** {@inheritDoc} */
  public void clearParameters()
    throws SQLException{}

  /** {@inheritDoc} */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setObject(int parameterIndex, Object x, int targetSqlType)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setObject(int parameterIndex, Object x)
    throws SQLException{}

  /** {@inheritDoc} */
  public boolean execute()
    throws SQLException
  {
    // The boolean result comes straight from the inherited execute(String) for the same stored
    // text, with no parameter values applied.
    return execute(sql);
  }

  /** {@inheritDoc} */
  public void addBatch()
    throws SQLException{}

  /** {@inheritDoc} */
  public void setCharacterStream(int parameterIndex, Reader reader, int length)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setRef(int i, Ref x)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setBlob(int i, Blob x)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setClob(int i, Clob x)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setArray(int i, Array x)
    throws SQLException{}

  /** {@inheritDoc} */
  public ResultSetMetaData getMetaData()
    throws SQLException
  {
    // The check is needed because resultSet is inherited and is null whenever no result set has
    // been assigned to it.
    if (resultSet != null)
    {
      // The column description comes from the current result set, not from the SQL text, so it can
      // be read only after that field has been set.
      return resultSet.getMetaData();
    }
    // Callers must handle null here, since no metadata is worked out from the SQL text alone.
    return null;
  }

  /** {@inheritDoc} */
  public void setDate(int parameterIndex, Date x, Calendar cal)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setTime(int parameterIndex, Time x, Calendar cal)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setNull (int paramIndex, int sqlType, String typeName)
    throws SQLException{}

  /** {@inheritDoc} */
  public void setURL(int parameterIndex, URL x)
    throws SQLException{}

  /** {@inheritDoc} */
  public ParameterMetaData getParameterMetaData()
    throws SQLException
  {
    // Always null, because this class keeps no parameter information; callers must not rely on a
    // parameter count from it.
    return null;
  }

  /** {@inheritDoc} */
  public void setBinaryStream(int parameterIndex, InputStream x, long length)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setBinaryStream(int parameterIndex, InputStream x)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setRowId(int parameterIndex, RowId x)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setBlob(int parameterIndex, InputStream x, long length)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setBlob(int parameterIndex, InputStream x)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setCharacterStream(int parameterIndex, Reader reader, long length)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setCharacterStream(int parameterIndex, Reader reader)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setNCharacterStream(int parameterIndex, Reader reader, long length)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setNCharacterStream(int parameterIndex, Reader reader)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setClob(int parameterIndex, Reader reader, long length)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setClob(int parameterIndex, Reader reader)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setAsciiStream(int parameterIndex, InputStream x, long length)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setAsciiStream(int parameterIndex, InputStream x)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setSQLXML(int parameterIndex, SQLXML xmlObject)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setNClob(int parameterIndex, NClob value)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setNClob(int parameterIndex, Reader reader, long length)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setNClob(int parameterIndex, Reader reader)
    throws SQLException
  {
  }

  /** {@inheritDoc} */
  public void setNString(int parameterIndex, String value)
    throws SQLException
  {
  }
}
