/*
 * Runs SQL text over a JDBC connection and copies the whole result into a RowSet, so no JDBC
 * cursor stays open after query returns. The statement is forward-only and read-only, and it and
 * its ResultSet are closed in every case. Column names are upper-cased, null values become empty
 * strings, and the number of rows can be capped by QueryConfig.rowLimit. Whether close() releases
 * the connection depends on the ownership flag given at construction.
 */
package com.app.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////////
/**
 * 执行 sql 语句，提取出结果集，以 RowSet 返回。
 */
public class QueryRunner implements com.sollatec.swing.DbSession {
    private Connection connection;
    /**
     * When false, close() leaves the connection open for its owner, and isClosed() then reports
     * the connection's own state.
     */
    private boolean ownsConnection;

    public QueryRunner(Connection conn) {
        this(conn, true);
    }

    /**
     * 构造函数。
     * @param conn 数据库连接。
     * @param ownsConnection 为 true 时 close() 释放数据库连接。
     */
    public QueryRunner(Connection conn, boolean ownsConnection) {
        connection = conn;
        this.ownsConnection = ownsConnection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * 根据 sql 语句获取单向、只读的RowSet数据集，SQL异常统一转HgException
     * @return RowSet 行集。
     */
    public RowSet query(String sql) throws HgException {
        Log.debug(sql);
        Statement statement = null;
        ResultSet results = null;
        try {
            // A forward-only, read-only statement is enough because toRowSet reads every row once,
            // in order.
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            results = statement.executeQuery(sql);
            return toRowSet(results);
        } catch (SQLException e) {
            // Both SQL failures and extraction failures reach the caller as HgException.
            throw new HgException(e);
        } finally {
            // The result set is closed before its statement. Close errors are swallowed so they
            // cannot hide the result or the original exception.
            if (results != null) try {
                results.close();
            } catch (Exception ignore) {
            }
            if (statement != null) try {
                statement.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 抽取结果集为 RowSet。
     */
    static public RowSet toRowSet(ResultSet results) throws HgException {
        // Column metadata is turned into fields first, using 1-based JDBC indexes. Each row is
        // then read with the same indexes and stored 0-based.
        ArrayList fields = new ArrayList();
        RowSet rset = new RowSet(fields);
        try {
            Field field;
            Row row;
            ResultSetMetaData meta = results.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                field = new Field();
                field.name = meta.getColumnName(i);
                // Names are upper-cased so lookups do not depend on the driver's case. A column
                // with no name gets the text NULL.
                if (field.name != null) {
                    field.name = field.name.toUpperCase();
                } else {
                    field.name = "NULL";
                }
                field.type = meta.getColumnType(i);
                fields.add(field);
            }
            Object obj;
            while (results.next()) {
                // A positive QueryConfig.rowLimit caps the number of rows kept; a value of zero or
                // less means no limit.
                if (QueryConfig.rowLimit > 0 && rset.size() >= QueryConfig.rowLimit) break;
                row = rset.add();
                for (int i = 1; i <= fields.size(); i++) {
                    // A SQL NULL is stored as an empty string, so later code sees no null values
                    // but also cannot tell NULL from an empty string.
                    obj = results.getObject(i);
                    if (obj != null) {
                        row.set(i - 1, obj);
                    } else {
                        row.set(i - 1, "");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the result, including a RowSet error, is wrapped with a
            // message about extracting the query result.
            throw new HgException("提取查询结果错误", e);
        }
        return rset;
    }

    /**
     * 查询结束调用此方法释放连接。
     */
    public void close() {
        // Does nothing when the connection is not owned. A close error is ignored, and the
        // reference is still cleared.
        if (ownsConnection && connection != null) {
            try {
                connection.close();
            } catch (Exception ignore) {
            }
            connection = null;
        }
    }

    /**
     * 查询是否关闭。
     */
    public boolean isClosed() {
        // A cleared reference, or a driver error while checking, counts as closed.
        if (connection == null) {
            return true;
        }
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }
}
