/*
 * Maps a table of a JDBC schema onto a database table. Reads go through the schema's fetchTable,
 * and writes are built as parameterized statements over the schema's connection. Both writers list
 * columns in the order of fields and use the driver's identifier quote string. Any failure other
 * than HgException is wrapped in an HgException that carries its message.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlDataset;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * A table of a JDBC schema, mapped onto the database table dbTable; its rows are read over the
 * schema's connection. Saved changes go back as DELETE of the old rows and INSERT of the new
 * ones, each with its values as parameters.
 */
public class SqlTable extends SqlDataset {
    public String dbTable;

    public SqlTable(String tableName, Schema schema, String dbTable, ArrayList fields) {
        super(tableName, schema, fields);
        this.dbTable = dbTable;
        this.mode = MODE_CACHED;
    }

    protected RowSet fetchAll(SqlConnection l) throws HgException {
        return ((JdbcConnection) schema).fetchTable(l, dbTable);
    }

    /** the column's name in the database (ColumnField.expr), else the field name */
    private static String columnName(Field f, String quote) {
        String name = f instanceof ColumnField && ((ColumnField) f).expr != null ? ((ColumnField) f).expr : f.name;
        return quote + name + quote;
    }

    private String quote(Connection c) throws Exception {
        String quote = c.getMetaData().getIdentifierQuoteString();
        // JDBC metadata reports a space when quoting is unsupported, so a null or blank quote
        // string becomes "" and names go unquoted.
        return quote == null || quote.trim().length() == 0 ? "" : quote;
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v);
    }

    protected void persistRows(SqlConnection l, RowSet rows) throws HgException {
        try {
            Connection c = ((JdbcConnection) schema).getConnection(l);
            String q = quote(c);
            StringBuffer cols = new StringBuffer();
            StringBuffer marks = new StringBuffer();
            for (int i = 0; i < fields.size(); i++) {
                cols.append(i > 0 ? "," : "").append(columnName((Field) fields.get(i), q));
                marks.append(i > 0 ? ",?" : "?");
            }
            // dbTable gets the same quote but does not go through columnName. For example, with
            // the quote " and fields A and B, this builds INSERT INTO "T" ("A","B") VALUES (?,?).
            PreparedStatement st = c.prepareStatement("INSERT INTO " + q + dbTable + q + " (" + cols + ") VALUES (" + marks + ")");
            try {
                for (int j = 0; j < rows.size(); j++) {
                    for (int i = 0; i < fields.size(); i++) {
                        Field f = (Field) fields.get(i);
                        Object v = rows.get(j).get(f.name);
                        // Both null and "" are written as SQL NULL with the field's type code. Any
                        // other value goes through setObject, and the driver converts it.
                        if (isEmpty(v)) {
                            st.setNull(i + 1, f.type);
                        } else {
                            st.setObject(i + 1, v);
                        }
                    }
                    // Each row is one statement, run in RowSet order. If one fails, the exception
                    // ends the loop after the earlier rows have already executed.
                    st.executeUpdate();
                }
            } finally {
                st.close();
            }
        } catch (HgException e) {
            // HgException passes through as it is, and other exceptions such as SQLException are
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw new HgException(e.getMessage(), e);
        }
    }

    protected void deleteRows(SqlConnection l, RowSet rows) throws HgException {
        try {
            Connection c = ((JdbcConnection) schema).getConnection(l);
            String q = quote(c);
            // Each row gets its own DELETE, because the WHERE clause depends on which of its
            // values are null.
            for (int j = 0; j < rows.size(); j++) {
                StringBuffer where = new StringBuffer();
                ArrayList values = new ArrayList();
                for (int i = 0; i < fields.size(); i++) {
                    Field f = (Field) fields.get(i);
                    Object v = rows.get(j).get(f.name);
                    where.append(i > 0 ? " AND " : "");
                    // A null matches only IS NULL and takes no parameter. A "" matches NULL or the
                    // empty string, because persistRows stores "" as NULL. For example, A=null,
                    // B="" and C=5 give "A" IS NULL AND ("B" IS NULL OR "B"=?) AND "C"=?, with the
                    // values ["", 5].
                    if (v == null) {
                        where.append(columnName(f, q)).append(" IS NULL");
                    } else if (isEmpty(v)) {
                        where.append("(").append(columnName(f, q)).append(" IS NULL OR ").append(columnName(f, q)).append("=?)");
                        values.add(v);
                    } else {
                        where.append(columnName(f, q)).append("=?");
                        values.add(v);
                    }
                }
                // Every field is in the WHERE clause, so every database row equal to this one on
                // all columns is deleted, duplicates included.
                PreparedStatement st = c.prepareStatement("DELETE FROM " + q + dbTable + q + " WHERE " + where);
                try {
                    for (int i = 0; i < values.size(); i++) {
                        st.setObject(i + 1, values.get(i));
                    }
                    st.executeUpdate();
                } finally {
                    st.close();
                }
            }
        } catch (HgException e) {
            throw e;
        } catch (Exception e) {
            throw new HgException(e.getMessage(), e);
        }
    }
}
