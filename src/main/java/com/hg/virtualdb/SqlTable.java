package com.hg.virtualdb;

import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlDataset;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * A table of a JDBC schema, mapped onto the database table dbTable; its rows are read over the
 * schema's connection.
 */
public class SqlTable extends SqlDataset {
    public String dbTable;

    public SqlTable(String tableName, Schema schema, String dbTable, ArrayList fields) {
        super(tableName, schema, fields);
        this.dbTable = dbTable;
    }

    protected RowSet fetchAll(SqlConnection l) throws HgException {
        return ((JdbcConnection) schema).fetchTable(l, dbTable);
    }
}
