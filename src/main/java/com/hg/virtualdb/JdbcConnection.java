package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlDataset;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A schema of type "JDBC": the tables of another database reached over a JDBC connection. Its
 * tables (SqlTable) are looked up in the database's metadata on first use.
 */
public class JdbcConnection extends Schema {
  /**
   * One connection is shared by every caller. getConnection ignores conn.
   */
  public Connection connection;

  public JdbcConnection(String name, Connection connection) {
    super(name);
    this.type = "JDBC";
    this.connection = connection;
  }

  public Connection getConnection(SqlConnection conn) throws HgException {
    return connection;
  }

  /**
   * True when the other side is this product's own SQL server (its drivers are named "HG ...").
   */
  public boolean isHgsqlRemote() throws HgException {
    try {
      return connection.getMetaData().getDriverName().startsWith("HG ");
    } catch (Exception e) {
      throw new HgException(e);
    }
  }

  /**
   * Runs one statement; a query gives its rows, anything else its update count.
   */
  public Object execute(SqlConnection conn, String sql) throws HgException {
    try {
      Statement st = getConnection(conn).createStatement();
      try {
        if (st.execute(sql)) {
          return toRowSet(st.getResultSet());
        }
        // execute gave false, so this is an update count, returned as Integer here.
        return new Integer(st.getUpdateCount());
      } finally {
        st.close();
      }
    } catch (HgException e) {
      throw e;
    } catch (Exception e) {
      throw new HgException(e);
    }
  }

  public RowSet queryJdbc(SqlConnection sc, String sql) throws HgException {
    Object result = execute(sc, sql);
    if (result instanceof RowSet) {
      return (RowSet) result;
    }
    // A statement that returns no rows is refused here.
    throw new HgException(Messages.format("fjdbc", new String[] { name }));
  }

  /**
   * Metadata of the database as rows: TABLE(S), VIEW(S), COLUMN(S), SCHEMA(S), CATALOG(S),
   * PROCEDURE(S), TYPE(S) or PRIMARYKEY(S) (the last as "PRIMARYKEY table").
   */
  public Object getMetaData(SqlConnection conn, String type) throws HgException {
    try {
      DatabaseMetaData md = getConnection(conn).getMetaData();
      // The keyword is upper-cased but the argument keeps its case. For example, "columns Orders"
      // gives t "COLUMN" and arg "Orders".
      String t = type.trim().toUpperCase();
      String arg = null;
      if (t.indexOf(' ') > 0) {
        arg = type.trim().substring(t.indexOf(' ') + 1).trim();
        t = t.substring(0, t.indexOf(' '));
      }
      // A trailing S is dropped, so "TABLES" and "TABLE" are the same request.
      if (t.endsWith("S")) {
        t = t.substring(0, t.length() - 1);
      }
      ResultSet rs;
      if (t.equals("TABLE")) {
        // arg is a table name pattern, and null matches every table.
        rs = md.getTables(null, null, arg, new String[] { "TABLE" });
      } else if (t.equals("VIEW")) {
        rs = md.getTables(null, null, arg, new String[] { "VIEW" });
      } else if (t.equals("COLUMN")) {
        rs = md.getColumns(null, null, arg, null);
      } else if (t.equals("SCHEMA")) {
        rs = md.getSchemas();
      } else if (t.equals("CATALOG")) {
        rs = md.getCatalogs();
      } else if (t.equals("PROCEDURE")) {
        rs = md.getProcedures(null, null, arg);
      } else if (t.equals("TYPE")) {
        rs = md.getTypeInfo();
      } else if (t.equals("PRIMARYKEY") && arg != null) {
        rs = md.getPrimaryKeys(null, null, arg);
      } else {
        throw new HgException("不支持的元数据类型'" + type + "'");
      }
      try {
        return toRowSet(rs);
      } finally {
        rs.close();
      }
    } catch (HgException e) {
      throw e;
    } catch (Exception e) {
      throw new HgException(e);
    }
  }

  /**
   * A table not met before is looked up in the database's metadata (as written, then upper and
   * lower case) and kept as a SqlTable.
   */
  public SqlDataset getTable(String tableName) throws HgException {
    // A trailing "$" is dropped, so "T$" and "T" name the same table.
    if (tableName.endsWith("$")) {
      tableName = tableName.substring(0, tableName.length() - 1);
    }
    // Metadata is read only for a name not yet known under tables, cachedTables or schemaObjects.
    if (tables.get(tableName) == null && cachedTables.get(tableName) == null
        && schemaObjects.get(tableName) == null) {
      // The first spelling that has columns wins, and the table is kept under the name as given.
      // If none has columns, super.getTable alone decides the result.
      String[] tries = new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() };
      for (int i = 0; i < tries.length; i++) {
        ArrayList fields = describe(tries[i]);
        if (fields.size() > 0) {
          new SqlTable(tableName, this, tries[i], fields);
          break;
        }
      }
    }
    return super.getTable(tableName);
  }

  private ArrayList describe(String dbTable) throws HgException {
    ArrayList fields = new ArrayList();
    try {
      DatabaseMetaData md = connection.getMetaData();
      String pattern = dbTable;
      String esc = md.getSearchStringEscape();
      if (esc != null && esc.length() > 0) {
        // In getColumns patterns "_" and "%" are wildcards; escaping makes them literal. The
        // escape character must be doubled first, or the escapes added for "_" and "%" would be
        // doubled too.
        pattern = pattern.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
      }
      // the current schema is read first; then every schema, keeping only the first that has the table
      String schema = connection.getSchema();
      String[] schemas = schema == null || "".equals(schema) ? new String[] { null } : new String[] { schema, null };
      for (int k = 0; k < schemas.length && fields.size() == 0; k++) {
        ResultSet rs = md.getColumns(null, schemas[k], pattern, null);
        String owner = null;
        try {
          while (rs.next()) {
            // Only an exact spelling counts, whatever the pattern matched.
            if (!dbTable.equals(rs.getString("TABLE_NAME"))) {
              continue;
            }
            // The first catalog.schema seen owns the table. A same-named table elsewhere is
            // skipped, so columns of two tables are never mixed.
            String o = rs.getString("TABLE_CAT") + "." + rs.getString("TABLE_SCHEM");
            if (owner == null) {
              owner = o;
            } else if (!owner.equals(o)) {
              continue;
            }
            // The field name is upper-cased; the database's own spelling is kept in expr.
            ColumnField f = new ColumnField(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
            f.expr = rs.getString("COLUMN_NAME");
            // columnNullableUnknown counts as nullable.
            f.notnull = rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls;
            fields.add(f);
          }
        } finally {
          rs.close();
        }
      }
    } catch (Exception e) {
      throw new HgException(e);
    }
    return fields;
  }

  /**
   * Reads all rows of a table of the database.
   */
  public RowSet fetchTable(SqlConnection conn, String dbTable) throws HgException {
    try {
      String quote = getConnection(conn).getMetaData().getIdentifierQuoteString();
      // Under JDBC a space means the driver does not support quoting, so the name is then used
      // bare.
      if (quote == null || quote.trim().length() == 0) {
        quote = "";
      }
      Statement st = getConnection(conn).createStatement();
      try {
        ResultSet rs = st.executeQuery("SELECT * FROM " + quote + dbTable + quote);
        return toRowSet(rs);
      } finally {
        st.close();
      }
    } catch (HgException e) {
      throw e;
    } catch (Exception e) {
      throw new HgException(e);
    }
  }

  public static RowSet toRowSet(ResultSet rs) throws HgException {
    try {
      ResultSetMetaData md = rs.getMetaData();
      ArrayList fields = new ArrayList();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        // Labels are used, so aliases become field names, upper-cased.
        fields.add(new Field(md.getColumnLabel(i).toUpperCase(), md.getColumnType(i)));
      }
      RowSet result = new RowSet(fields);
      while (rs.next()) {
        Row row = result.add();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          // JDBC columns count from 1, the row set's fields from 0.
          row.set(result.fieldAt(i - 1).name, rs.getObject(i));
        }
      }
      return result;
    } catch (HgException e) {
      throw e;
    } catch (Exception e) {
      throw new HgException(e);
    }
  }

  private static JdbcConnection find(SqlConnection conn, String schemaName) throws HgException {
    Schema schema = conn.getSchema(schemaName);
    if (!(schema instanceof JdbcConnection)) {
      throw new HgException(Messages.format("fjdbc", new String[] { schemaName }));
    }
    return (JdbcConnection) schema;
  }

  /**
   * Calls a procedure of another database: name is "procedure@schema", args the argument list as
   * SQL text. A result set comes back as rows, otherwise the update count.
   */
  public static Object callFunction(SqlConnection conn, String name, String args) throws HgException {
    // lastIndexOf allows "@" inside the procedure name. For example, "calc@db1" calls calc in
    // schema db1. A name with no "@", or nothing before it, is rejected.
    int at = name.lastIndexOf('@');
    if (at <= 0) {
      throw new HgException("无效远程过程名'" + name + "'");
    }
    JdbcConnection jc = find(conn, name.substring(at + 1));
    try {
      // args is spliced into the call as SQL text without change.
      CallableStatement st = jc.getConnection(conn).prepareCall("{call " + name.substring(0, at) + "(" + args + ")}");
      try {
        if (st.execute()) {
          return toRowSet(st.getResultSet());
        }
        // Unlike execute, the update count comes back as a String.
        return String.valueOf(st.getUpdateCount());
      } finally {
        st.close();
      }
    } catch (HgException e) {
      throw e;
    } catch (Exception e) {
      throw new HgException(e);
    }
  }

  /**
   * Current value of a sequence of another database, named "sequence@schema".
   */
  public static Object currentValue(SqlConnection conn, String seqId) throws HgException {
    int at = seqId.lastIndexOf('@');
    if (at <= 0) {
      throw new HgException("无效远程序列名'" + seqId + "'");
    }
    JdbcConnection jc = find(conn, seqId.substring(at + 1));
    try {
      // The sequence name is bound as a parameter. When there is no row, the result is null.
      PreparedStatement st = jc.getConnection(conn).prepareStatement("SELECT CURRVAL(?)");
      try {
        st.setString(1, seqId.substring(0, at));
        ResultSet rs = st.executeQuery();
        return rs.next() ? rs.getObject(1) : null;
      } finally {
        st.close();
      }
    } catch (Exception e) {
      throw new HgException(e);
    }
  }

  /**
   * Looks up the tables and views of the connection's current schema that are not known yet, so
   * that the system views (TableListTable, ColumnListTable) list them before their first use.
   */
  public void loadTables(SqlConnection conn) throws HgException {
    try {
      Connection c = getConnection(conn);
      ArrayList names = new ArrayList();
      // a driver that names no current schema gives "" or null: then every schema is read
      String schema = c.getSchema();
      // Only tables and views are listed.
      ResultSet rs = c.getMetaData().getTables(null, "".equals(schema) ? null : schema, null, new String[] { "TABLE", "VIEW" });
      try {
        while (rs.next()) {
          names.add(rs.getString("TABLE_NAME"));
        }
      } finally {
        rs.close();
      }
      for (int i = 0; i < names.size(); i++) {
        String dbTable = (String) names.get(i);
        // Names are checked and stored upper-cased, while the database spelling is passed on for
        // queries.
        if (tables.get(dbTable.toUpperCase()) == null) {
          ArrayList fields = describe(dbTable);
          if (fields.size() > 0) {
            new SqlTable(dbTable.toUpperCase(), this, dbTable, fields);
          }
        }
      }
    } catch (HgException e) {
      throw e;
    } catch (Exception e) {
      throw new HgException(e);
    }
  }
}
