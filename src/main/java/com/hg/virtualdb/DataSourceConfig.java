/*
 * Holds the settings of one JDBC data source as seven string fields and converts them to and from
 * maps keyed by column names, so that lists of settings can become a RowSet and back. toMap and
 * the map constructor use the same seven keys, so a map produced by toMap rebuilds the same field
 * values. fromRowSet goes through each row's map, and toRowSet declares the columns and then adds
 * one Row per item.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * JDBC data source settings, convertible to and from rows.
 */
public class DataSourceConfig {
    public String driver = "";
    public String name = "";
    public String password = "";
    public String url = "";
    public String user = "";
    public String schema = "";
    public String loadType = "";

    public DataSourceConfig() {
    }

    /**
     * A key missing from the map leaves its field null, not the empty-string default. A value that
     * is not a String fails the cast with ClassCastException.
     */
    public DataSourceConfig(HashMap row) {
        this.driver = (String) row.get("F_DRIVER");
        this.name = (String) row.get("F_NAME");
        this.password = (String) row.get("F_PASS");
        this.url = (String) row.get("F_URL");
        this.user = (String) row.get("F_USER");
        this.schema = (String) row.get("F_SCHEMA");
        this.loadType = (String) row.get("F_LOAD_TYPE");
    }

    public HashMap toMap() {
        HashMap row = new HashMap();
        row.put("F_DRIVER", this.driver);
        row.put("F_NAME", this.name);
        row.put("F_PASS", this.password);
        row.put("F_URL", this.url);
        row.put("F_USER", this.user);
        row.put("F_SCHEMA", this.schema);
        row.put("F_LOAD_TYPE", this.loadType);
        return row;
    }

    /**
     * Builds one DataSourceConfig per row, in index order, from Row.toMap. An empty row set gives
     * an empty list.
     */
    public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
        ArrayList items = new ArrayList();

        for (int i = 0; i < rowSet.size(); ++i) {
            items.add(new DataSourceConfig(rowSet.get(i).toMap()));
        }

        return items;
    }

    /**
     * The field list fixes the column order of the result. Every element of items must be a
     * DataSourceConfig, or the cast throws ClassCastException.
     */
    public static RowSet toRowSet(ArrayList items) throws HgException {
        ArrayList fields = new ArrayList();
        fields.add(new Field("F_DRIVER", 12));
        fields.add(new Field("F_NAME", 12));
        fields.add(new Field("F_PASS", 12));
        fields.add(new Field("F_URL", 12));
        fields.add(new Field("F_USER", 12));
        fields.add(new Field("F_SCHEMA", 12));
        fields.add(new Field("F_LOAD_TYPE", 12));

        RowSet rowSet = new RowSet(fields);

        for (int i = 0; i < items.size(); ++i) {
            DataSourceConfig item = (DataSourceConfig) items.get(i);
            rowSet.add(new Row(item.toMap()));
        }

        return rowSet;
    }
}
