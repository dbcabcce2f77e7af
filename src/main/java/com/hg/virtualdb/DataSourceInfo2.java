/*
 * Holds an account name, its password and the name of the data source it belongs to, and converts
 * lists of these to and from a RowSet through maps keyed by F_NAME, F_PASS and F_DS_NAME.
 * fromRowSet feeds each row's map to the map constructor, and toRowSet declares the three columns
 * and adds one Row per item from toMap.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named account with a password, bound to a data source by name.
 */
public class DataSourceInfo2 {
    public String name = "";
    public String password = "";
    public String dsName = "";

    public DataSourceInfo2() {
    }

    /**
     * Keys missing from the map leave the fields null instead of the empty-string default.
     */
    public DataSourceInfo2(HashMap row) {
        this.name = (String) row.get("F_NAME");
        this.password = (String) row.get("F_PASS");
        this.dsName = (String) row.get("F_DS_NAME");
    }

    public HashMap toMap() {
        HashMap row = new HashMap();
        row.put("F_NAME", this.name);
        row.put("F_PASS", this.password);
        row.put("F_DS_NAME", this.dsName);
        return row;
    }

    public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
        ArrayList items = new ArrayList();

        for (int i = 0; i < rowSet.size(); ++i) {
            items.add(new DataSourceInfo2(rowSet.get(i).toMap()));
        }

        return items;
    }

    /**
     * Every element of items must be a DataSourceInfo2. An empty list gives a row set with the
     * three columns and no rows.
     */
    public static RowSet toRowSet(ArrayList items) throws HgException {
        ArrayList fields = new ArrayList();
        fields.add(new Field("F_NAME", 12));
        fields.add(new Field("F_PASS", 12));
        fields.add(new Field("F_DS_NAME", 12));


        RowSet rowSet = new RowSet(fields);

        for (int i = 0; i < items.size(); ++i) {
            DataSourceInfo2 item = (DataSourceInfo2) items.get(i);
            rowSet.add(new Row(item.toMap()));
        }

        return rowSet;
    }
}
