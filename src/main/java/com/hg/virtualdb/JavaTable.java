package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlDataset;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table of a JAVA schema whose rows come from a JDataSet: the table name is the JDataSet class
 * name. Rows are read through select, and saved changes go to delete (the old rows) and insert
 * (the new rows), each row as a map column name -> value.
 */
public class JavaTable extends SqlDataset {

    private JDataSet dataSet;
    /** the JDataSet class; null takes the table name */
    public String className;
    /** the text given to init; empty gives the table name */
    public String init = "";

    public JavaTable(String tableName, Schema schema, ArrayList fields) {
        super(tableName, schema, fields);
        // Rows are held in the cache, so select is not called on every read.
        this.mode = MODE_CACHED;
    }

    private JDataSet getDataSet() throws HgException {
        if (dataSet == null) {
            try {
                // Created once, through a no-argument constructor, and reused for every later call
                // on this table.
                dataSet = (JDataSet) Class.forName(className != null ? className : tableName).newInstance();
            } catch (Exception e) {
                throw new HgException(e);
            }
            dataSet.init(init.length() > 0 ? init : tableName);
        }
        return dataSet;
    }

    protected RowSet fetchAll(SqlConnection conn) throws HgException {
        RowSet rows = new RowSet(com.hg.sql.QueryExecutor.copyFields(fields));
        List list = getDataSet().select();
        for (int i = 0; i < list.size(); i++) {
            Map m = (Map) list.get(i);
            Row row = rows.createRow();
            for (int j = 0; j < fields.size(); j++) {
                String name = ((Field) fields.get(j)).name;
                // Keys are matched by exact field name. A missing key or a null value leaves the
                // column unset, and keys that are not fields are ignored.
                if (m.get(name) != null) {
                    row.set(name, m.get(name));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static HashMap toMap(Row row, ArrayList fields) throws HgException {
        HashMap m = new HashMap();
        for (int j = 0; j < fields.size(); j++) {
            String name = ((Field) fields.get(j)).name;
            // Every field is put in the map, null values included.
            m.put(name, row.get(name));
        }
        return m;
    }

    /**
     * Rows go to insert one at a time in order; an exception stops the remaining rows.
     */
    protected void persistRows(SqlConnection conn, RowSet rows) throws HgException {
        for (int i = 0; i < rows.size(); i++) {
            getDataSet().insert(toMap(rows.get(i), fields));
        }
    }

    protected void deleteRows(SqlConnection conn, RowSet rows) throws HgException {
        for (int i = 0; i < rows.size(); i++) {
            getDataSet().delete(toMap(rows.get(i), fields));
        }
    }
}
