/*
 * Presents an in-memory RowSet as a scrollable, read-only JDBC ResultSet. A single cursor field
 * holds the zero-based index of the current row, and every navigation method reduces to absolute,
 * which moves the cursor and reports whether it landed on a data row. Column reads go through
 * getObject, which looks up the cell at the cursor by 1-based index or by label and rewraps
 * HgException as SqlWrapperException. Typed getters convert that object with ValueConverter, and
 * LOB and stream getters wrap its string form in HgClob or HgBlob together with the stored
 * connection. The rowSet field has to be assigned before any read or move, since neither
 * constructor sets it.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.SqlWrapperException;
import com.hg.util.ValueConverter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * BaseResultSet implements ResultSet as a wrapper for RowSet
 */

public class BaseResultSet implements ResultSet {

  /**
   * Passed to every HgClob and HgBlob this class creates; it stays null when the no-argument
   * constructor is used.
   */
  protected Connection connection;
  /**
   * Source of all rows, cell values and field metadata; neither constructor sets it, so it must be
   * assigned before any getter, navigation call or getMetaData, since each of them dereferences
   * it.
   */
  protected RowSet rowSet;
  protected boolean initialized = false;
  /**
   * Zero-based index of the current row, so getRow reports cursor+1; -1 means before the first row
   * and rowSet.size() means after the last. Only absolute writes it.
   */
  protected int cursor = -1;
  /**
   * Stored and reported only; setFetchSize keeps the old value when given zero or a negative
   * number.
   */
  protected int fetchSize = 100;
  /**
   * Fixed for the life of the object because no method assigns it; getType reports it.
   */
  private int resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
  /**
   * Holds whatever setFetchDirection passes, without a check against the FETCH_ constants.
   */
  private int fetchDirection = ResultSet.FETCH_UNKNOWN;
  /**
   * Returned by getStatement; no code in this class assigns it.
   */
  protected Statement statement;

  public BaseResultSet() {}

  public BaseResultSet(Connection connection) {
    this.connection = connection;
  }
  
  public void close() throws SQLException {
  }

  public boolean wasNull() throws SQLException {
    return false;
  }

  public String getString(int columnIndex) throws SQLException {
    // Each typed getter by index reads the raw cell through getObject(int) and converts it with
    // ValueConverter, so lookup errors surface as SqlWrapperException before any conversion
    // happens.
    return ValueConverter.toString(getObject(columnIndex));
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    return ValueConverter.toBoolean(getObject(columnIndex));
  }

  public byte getByte(int columnIndex) throws SQLException {
    return 0;
  }

  public short getShort(int columnIndex) throws SQLException {
    // Narrows the int from getInt with a plain cast that keeps the low 16 bits: 70000 becomes 4464
    // and 40000 becomes -25536.
    return (short) getInt(columnIndex);
  }

  public int getInt(int columnIndex) throws SQLException {
    return ValueConverter.toInt(getObject(columnIndex));
  }

  public long getLong(int columnIndex) throws SQLException {
    return ValueConverter.toLong(getObject(columnIndex));
  }

  public float getFloat(int columnIndex) throws SQLException {
    // The double is narrowed to float, so digits beyond about seven significant places are lost;
    // 123456789.0 reads back as 123456792.0.
    return (float) ValueConverter.toDouble(getObject(columnIndex));
  }

  public double getDouble(int columnIndex) throws SQLException {
    return ValueConverter.toDouble(getObject(columnIndex));
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    // The scale argument is not read; the value comes from getDouble, and new BigDecimal(double)
    // keeps the exact binary expansion, so a cell of 0.1 yields
    // 0.1000000000000000055511151231257827021181583404541015625.
    return new BigDecimal(getDouble(columnIndex));
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    // Encodes the cell's string form with the platform default charset, so the bytes for non-ASCII
    // text depend on the JVM's settings.
    return ValueConverter.toString(getObject(columnIndex)).getBytes();
  }

  public Date getDate(int columnIndex) throws SQLException {
    // ValueConverter.toDate supplies a java.util.Date whose epoch milliseconds are copied into the
    // java.sql type; the time and timestamp getters below do the same and differ only in the
    // wrapper class.
    return new Date(ValueConverter.toDate(getObject(columnIndex)).getTime());
  }

  public Time getTime(int columnIndex) throws SQLException {
    return new Time(ValueConverter.toDate(getObject(columnIndex)).getTime());
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return new Timestamp(ValueConverter.toDate(getObject(columnIndex)).getTime());
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    // The stream comes from a new HgClob built over the cell's string form and the stored
    // connection.
    return new HgClob(connection, getString(columnIndex)).getAsciiStream();
  }

  /**
   * @deprecated use getCharacterStream()
   */
  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    return new HgClob(connection, getString(columnIndex)).getAsciiStream();
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    // The blob is built from the cell's string form, not from raw bytes.
    return new HgBlob(connection, getString(columnIndex)).getBinaryStream();
  }

  public String getString(String columnLabel) throws SQLException {
    // Label-based getters mirror the index-based ones but read through getObject(String), which
    // finds the value by label in the current row.
    return ValueConverter.toString(getObject(columnLabel));
  }

  public boolean getBoolean(String columnLabel) throws SQLException {
    return ValueConverter.toBoolean(getObject(columnLabel));
  }

  public byte getByte(String columnLabel) throws SQLException {
    return 0;
  }

  public short getShort(String columnLabel) throws SQLException {
    return 0;
  }

  public int getInt(String columnLabel) throws SQLException {
    return ValueConverter.toInt(getObject(columnLabel));
  }

  public long getLong(String columnLabel) throws SQLException {
    return ValueConverter.toLong(getObject(columnLabel));
  }

  public float getFloat(String columnLabel) throws SQLException {
    return (float) ValueConverter.toDouble(getObject(columnLabel));
  }

  public double getDouble(String columnLabel) throws SQLException {
    return ValueConverter.toDouble(getObject(columnLabel));
  }

  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
    return null;
  }

  public byte[] getBytes(String columnLabel) throws SQLException {
    return null;
  }

  public Date getDate(String columnLabel) throws SQLException {
    return new Date(ValueConverter.toDate(getObject(columnLabel)).getTime());
  }

  public Time getTime(String columnLabel) throws SQLException {
    return new Time(ValueConverter.toDate(getObject(columnLabel)).getTime());
  }

  public Timestamp getTimestamp(String columnLabel) throws SQLException {
    return new Timestamp(ValueConverter.toDate(getObject(columnLabel)).getTime());
  }

  public InputStream getAsciiStream(String columnLabel) throws SQLException {
    return new HgClob(connection, getString(columnLabel)).getAsciiStream();
  }

  /**
   * @deprecated use getCharacterStream()
   */
  public InputStream getUnicodeStream(String columnLabel) throws SQLException {
    return new HgClob(connection, getString(columnLabel)).getAsciiStream();
  }

  public InputStream getBinaryStream(String columnLabel) throws SQLException {
    return new HgBlob(connection, getString(columnLabel)).getBinaryStream();
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  public String getCursorName() throws SQLException {
    return "";
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    // A new metadata object is built on each call from rowSet.cloneFields(); it does not depend on
    // the cursor position.
    return new HgResultSetMetaData(rowSet.cloneFields());
  }

  public Object getObject(int columnIndex) throws SQLException {
    try {
      // JDBC columns are 1-based while getCellValue takes a 0-based column, hence columnIndex-1:
      // column 1 reads cell 0 of the row at cursor.
      return rowSet.getCellValue(cursor, columnIndex-1);
    } catch (HgException e) {
      // HgException is rewrapped with its message and stack-trace text so callers only ever see an
      // SQLException subtype.
      throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());      
    }
  }

  public Object getObject(String columnLabel) throws SQLException {
    try {
      // Fetches the row at the cursor and looks the cell up by label, instead of turning the label
      // into an index as findColumn does.
      return rowSet.get(cursor).get(columnLabel);
    } catch (HgException e) {
      throw new SqlWrapperException(e.getMessage(), e.getStackTraceMsg());      
    }
  }

  public int findColumn(String columnLabel) throws SQLException {
    // Turns the 0-based index from fieldIndex into the 1-based number the index getters expect, so
    // the first field gives 1.
    return rowSet.fieldIndex(columnLabel)+1;
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException {
    return null;
  }

  public Reader getCharacterStream(String columnLabel) throws SQLException {
    return null;
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    return null;
  }

  public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
    return null;
  }

  public int getRowCount() {
    // Row count used by every boundary check; data rows are numbered 1 through this value.
    return rowSet.size();
  }
  
  public boolean isBeforeFirst() throws SQLException {
    if (getRow() == 0) return true;
    else return false;
  }

  public boolean isAfterLast() throws SQLException {
    // After-last is the row number one past the count: with 3 rows, a getRow() of 4 (cursor 3)
    // counts as after last.
    if (getRow() == getRowCount()+1) return true;
    else return false;
  }

  public boolean isFirst() throws SQLException {
    if (getRow() == 1) return true;
    else return false;
  }

  public boolean isLast() throws SQLException {
    if (getRow() == getRowCount()) return true;
    else return false;
  }

  public void beforeFirst() throws SQLException {
    // Row 0 sets cursor to -1, so the next call to next lands on row 1.
    absolute(0);
  }

  public void afterLast() throws SQLException {
    // Row count+1 puts cursor at rowSet.size(); absolute returns false for that row and afterLast
    // discards the result.
    absolute(getRowCount()+1);
  }

  public boolean first() throws SQLException {
    return absolute(1);
  }

  public boolean last() throws SQLException {
    // On an empty rowSet this calls absolute(0), which parks the cursor before the first row and
    // returns false.
    return absolute(getRowCount());
  }

  public boolean relative(int rows) throws SQLException {
    // Moves from the current 1-based row: at row 2 with 3 rows, relative(-1) goes to row 1, while
    // relative(3) asks for row 5, which lies outside 0..4 and leaves the cursor where it was.
    return absolute(getRow()+rows);
  }

  public boolean next() throws SQLException {
    // With 3 rows, repeated calls visit rows 1, 2 and 3 returning true, then move to row 4 (after
    // last) returning false; a further call asks for row 5, which is out of range, so the cursor
    // stays after last.
    return absolute(getRow()+1);
  }

  public boolean previous() throws SQLException {
    // From row 1 this goes to row 0, before the first row, and returns false.
    return absolute(getRow()-1);
  }

  public int getRow() throws SQLException {
    return cursor+1;
  }

  /**
   * Moves the cursor only when row lies in 0..size+1, where 0 means before first and size+1 after
   * last; any other value, negatives included, leaves the cursor unchanged. It returns true only
   * for 1..size, a real data row. With 3 rows, absolute(2) sets cursor 1 and returns true,
   * absolute(4) sets cursor 3 and returns false, and absolute(-1) changes nothing and returns
   * false. On an empty rowSet, absolute(1) moves to cursor 0, the after-last position, and returns
   * false.
   */
  public boolean absolute(int row) throws SQLException {
    // TODO fall outside of rows range
    if ((row >= 0) && (row <= rowSet.size()+1)) cursor = row-1;
    if ((row > 0) && (row < rowSet.size()+1)) return true; else return false;
  }

  public void setFetchSize(int fetchSize) throws SQLException {
    // Non-positive sizes are ignored: on a new object, setFetchSize(0) leaves the value at 100.
    if (fetchSize > 0) this.fetchSize = fetchSize;
  }

  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  public int getType() throws SQLException {
    return resultSetType;
  }

  public int getConcurrency() throws SQLException {
    // Reported as read-only; the update, insert, delete and row-move methods below return without
    // touching rowSet or the cursor.
    return ResultSet.CONCUR_READ_ONLY;
  }

  public void setFetchDirection(int fetchDirection) throws SQLException {
    this.fetchDirection = fetchDirection;
  }

  public int getFetchDirection() throws SQLException {
    return fetchDirection;
  }

  public boolean rowUpdated() throws SQLException {
    return false;
  }

  public boolean rowInserted() throws SQLException {
    return false;
  }

  public boolean rowDeleted() throws SQLException {
    return false;
  }

  public void updateNull(int columnIndex) throws SQLException {
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
  }

  public void updateByte(int columnIndex, byte x) throws SQLException {
  }

  public void updateShort(int columnIndex, short x) throws SQLException {
  }

  public void updateInt(int columnIndex, int x) throws SQLException {
  }

  public void updateLong(int columnIndex, long x) throws SQLException {
  }

  public void updateFloat(int columnIndex, float x) throws SQLException {
  }

  public void updateDouble(int columnIndex, double x) throws SQLException {
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
  }

  public void updateString(int columnIndex, String x) throws SQLException {
  }

  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
  }

  public void updateDate(int columnIndex, Date x) throws SQLException {
  }

  public void updateTime(int columnIndex, Time x) throws SQLException {
  }

  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
  }

  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
  }

  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
  }

  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
  }

  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
  }

  public void updateObject(int columnIndex, Object x) throws SQLException {
  }

  public void updateNull(String columnLabel) throws SQLException {
  }

  public void updateBoolean(String columnLabel, boolean x) throws SQLException {
  }

  public void updateByte(String columnLabel, byte x) throws SQLException {
  }

  public void updateShort(String columnLabel, short x) throws SQLException {
  }

  public void updateInt(String columnLabel, int x) throws SQLException {
  }

  public void updateLong(String columnLabel, long x) throws SQLException {
  }

  public void updateFloat(String columnLabel, float x) throws SQLException {
  }

  public void updateDouble(String columnLabel, double x) throws SQLException {
  }

  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
  }

  public void updateString(String columnLabel, String x) throws SQLException {
  }

  public void updateBytes(String columnLabel, byte[] x) throws SQLException {
  }

  public void updateDate(String columnLabel, Date x) throws SQLException {
  }

  public void updateTime(String columnLabel, Time x) throws SQLException {
  }

  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
  }

  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
  }

  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
  }

  public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
  }

  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
  }

  public void updateObject(String columnLabel, Object x) throws SQLException {
  }

  public void insertRow() throws SQLException {
  }

  public void updateRow() throws SQLException {
  }

  public void deleteRow() throws SQLException {
  }

  public void refreshRow() throws SQLException {
  }

  public void cancelRowUpdates() throws SQLException {
  }

  public void moveToInsertRow() throws SQLException {
  }

  public void moveToCurrentRow() throws SQLException {
  }

  public Statement getStatement() throws SQLException {
    return statement;
  }

  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
    // The type map is not consulted; the cell comes back exactly as getObject(int) returns it.
    return getObject(columnIndex);
  }

  public Ref getRef(int columnIndex) throws SQLException {
    return null;
  }

  public Blob getBlob(int columnIndex) throws SQLException {
    // Each call builds a new HgBlob from the cell's string form and the stored connection, so two
    // calls give two separate objects.
    return new HgBlob(connection, getString(columnIndex));
  }

  public Clob getClob(int columnIndex) throws SQLException {
    return new HgClob(connection, getString(columnIndex));
  }

  public Array getArray(int columnIndex) throws SQLException {
    return null;
  }

  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
    return getObject(columnLabel);
  }

  public Ref getRef(String columnLabel) throws SQLException {
    return null;
  }

  public Blob getBlob(String columnLabel) throws SQLException {
    return new HgBlob(connection, getString(columnLabel));
  }

  public Clob getClob(String columnLabel) throws SQLException {
    return new HgClob(connection, getString(columnLabel));
  }

  public Array getArray(String columnLabel) throws SQLException {
    return null;
  }

  /**
   * Re-expresses a value's wall-clock fields in another calendar's time zone. The value is split
   * into era, year, month, day, hour, minute, second and millisecond using the default time zone,
   * then those fields are set on a cleared clone of cal and turned back into an instant in cal's
   * zone. A value that reads 10:00 in a UTC+2 default zone becomes 10:00 UTC when cal is in UTC,
   * which is 12:00 in the default zone. The caller's calendar is left as it was, and a null cal
   * fails at clone with a NullPointerException.
   */
  private static java.util.Date toCalendarDate(Object value, Calendar cal) throws SQLException {
    if (value == null) return null;
    Calendar local = Calendar.getInstance();
    local.setTime(ValueConverter.toDate(value));
    Calendar target = (Calendar) cal.clone();
    // Clearing drops the clone's existing time so that only the fields copied below decide the
    // result.
    target.clear();
    // The era is copied because YEAR counts within an era; without it, a year before the common
    // era would come back as a year after it.
    target.set(Calendar.ERA, local.get(Calendar.ERA));
    target.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
        local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
    // The six-field set call has no millisecond argument, so milliseconds are copied on their own.
    target.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
    return target.getTime();
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    // The cell's wall-clock value is read in the calendar's time zone. A null cell gives null.
    java.util.Date d = toCalendarDate(getObject(columnIndex), cal);
    return d == null ? null : new Date(d.getTime());
  }

  /**
   * Same conversion as the index form, with the value found by label in the current row.
   */
  public Date getDate(String columnLabel, Calendar cal) throws SQLException {
    java.util.Date d = toCalendarDate(getObject(columnLabel), cal);
    return d == null ? null : new Date(d.getTime());
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    java.util.Date d = toCalendarDate(getObject(columnIndex), cal);
    // The whole instant is kept, date part included; Time only wraps the milliseconds that
    // toCalendarDate returns.
    return d == null ? null : new Time(d.getTime());
  }

  public Time getTime(String columnLabel, Calendar cal) throws SQLException {
    java.util.Date d = toCalendarDate(getObject(columnLabel), cal);
    return d == null ? null : new Time(d.getTime());
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    java.util.Date d = toCalendarDate(getObject(columnIndex), cal);
    // Only millisecond precision reaches the Timestamp, because the value passes through
    // java.util.Date in toCalendarDate.
    return d == null ? null : new Timestamp(d.getTime());
  }

  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
    java.util.Date d = toCalendarDate(getObject(columnLabel), cal);
    return d == null ? null : new Timestamp(d.getTime());
  }

  public URL getURL(int columnIndex) throws SQLException {
    return null;
  }

  public URL getURL(String columnLabel) throws SQLException {
    return null;
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException {
  }

  public void updateRef(String columnLabel, Ref x) throws SQLException {
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException {
  }

  public void updateBlob(String columnLabel, Blob x) throws SQLException {
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException {
  }

  public void updateClob(String columnLabel, Clob x) throws SQLException {
  }

  public void updateArray(int columnIndex, Array x) throws SQLException {
  }

  public void updateArray(String columnLabel, Array x) throws SQLException {
  }

  public String getNString(int columnIndex) throws SQLException {
    // National-character reads return the same string as getString, with no separate encoding
    // step.
    return getString(columnIndex);
  }

  public String getNString(String columnLabel) throws SQLException {
    return getString(columnLabel);
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
  }

  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException {
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
  }

  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
  }

  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
  }

  public void updateBlob(int columnIndex, InputStream x) throws SQLException {
  }

  public void updateBlob(String columnLabel, InputStream x) throws SQLException {
  }

  public RowId getRowId(int columnIndex) throws SQLException {
    return null;
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    return null;
  }

  public Object getObject(int columnIndex, Class type) throws SQLException {
    // The requested type is not applied; callers receive the object as stored and must cast it
    // themselves.
    return getObject(columnIndex);
  }

  public Object getObject(String columnLabel, Class type) throws SQLException {
    return getObject(columnLabel);
  }

  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
  }

  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
  }

  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return false;
  }

  public void updateNString(int columnIndex, String nString) throws SQLException {
  }

  public void updateNString(String columnLabel, String nString) throws SQLException {
  }

  public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
  }

  public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
  }

  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    // Delegates to getCharacterStream(int), so it returns exactly what that method gives.
    return getCharacterStream(columnIndex);
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    return getCharacterStream(columnLabel);
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    return null;
  }

  public NClob getNClob(String columnLabel) throws SQLException {
    return null;
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
  }

  public boolean isClosed() throws SQLException {
    return initialized;
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    return null;
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    return null;
  }

  public Object unwrap(Class iface) throws SQLException {
    return null;
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
  }

  public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
  }

  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
  }

  public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
  }

  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
  }

  public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
  }

  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
  }

  public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
  }

  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
  }

  public int getHoldability() throws SQLException {
    // Holdability is a fixed value here and does not depend on any setting of the connection.
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

}
