/*
 * Table held as an in-memory RowSet, loaded from the file path on the first read or insert and
 * then served and changed in memory. fetchAll and queryAll read it, persistRows appends to it, and
 * deleteRows removes rows equal to the given ones. save clears and writes the data, and initialize
 * drops it. Every constructor sets mode 1.
 */
package com.hg.virtualdb;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.QueryExecutor;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

import java.util.ArrayList;

public class TempTable extends FileTable {

    /**
     * Loaded from getFilePath() with the table's columns on the first call to fetchAll, queryAll
     * or persistRows.
     */
    private RowSet rows;

    public TempTable(final String tableName, final Schema schema) {
        super(tableName, schema);
        this.mode = 1;
    }
    public TempTable(final String tableName, final Schema schema, final ArrayList params) {
        super(tableName, schema, params);

        this.mode = 1;
    }
    public TempTable(final String tableName, final Schema schema, final String tableType, final ArrayList columns) {
         super(tableName, schema, tableType, columns);

         this.mode = 1;
    }

   /**
    * SELECT * FROM table
    */
    protected RowSet fetchAll(final SqlConnection conn) throws HgException {
        if (null == this.rows) this.rows = new RowSet(this.columns, this.getFilePath());
        // Callers get a new RowSet over a cloned column list, so rows added to the result are not
        // added to the table's own set.
        RowSet res = new RowSet((ArrayList)this.columns.clone());
        res.addAll(this.rows);
        return res;
    }


    /**
     * SELECT * FROM table WHERE col1 = 1
     */
    protected RowSet queryAll(final SqlConnection conn, final String sql, final Condition condition) throws HgException {
        if (null == this.rows) this.rows = new RowSet(this.columns, this.getFilePath());
        // Filtering is left to QueryExecutor.aliasRows, which receives the whole in-memory set,
        // the SQL text and the condition.
        return QueryExecutor.aliasRows(conn, rows, sql, condition);
    }

    /**
     * INSERT INTO table (col1, col2) VALUES (1, 2)
     */
    protected void persistRows(final SqlConnection conn, final RowSet rows) throws HgException {
        if (null == this.rows) this.rows = new RowSet(this.columns, this.getFilePath());
        // Appends to the in-memory set; save is what writes the data out.
        this.rows.addAll(rows);
    }

    protected void deleteRows(final SqlConnection conn, final RowSet arr0) throws HgException {
        for (int i=0;i<arr0.size();i++) {
            final Row row0 = arr0.get(i);

            for (int k=0;k<this.rows.size();k++) {

                Row row = this.rows.get(k);
                // Decrementing k after remove keeps the scan on the row that slid into slot k.
                // Consecutive equal rows, for example at slots 2 and 3, are therefore both
                // removed.
                if (row.equals(row0)) this.rows.remove(k--);
            }
        }
    }

    protected void save() throws HgException {
        clear();
        rows.writeData();
    }

    public void initialize() throws HgException {
        // Does nothing if the rows were never loaded.
        if (null != rows) rows.dropFully();
    }

}
