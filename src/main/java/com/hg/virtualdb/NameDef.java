/*
 * Record holding a single name. It converts to and from a HashMap under F_NAME and, row by row in
 * order, to and from a one-column RowSet.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class NameDef {

    public String name = "";

    public NameDef() {
    }
    /**
     * A map without F_NAME leaves name null rather than the empty default.
     */
    public NameDef(final HashMap row) {
        this.name = (String)row.get("F_NAME");
    }

    public HashMap toMap() {
        final HashMap map = new HashMap();

        map.put("F_NAME", this.name);
        return map;
    }

    public static ArrayList fromRowSet(final RowSet rowSet) throws HgException {

        final ArrayList arrayList = new ArrayList();

        for (int i=0;i<rowSet.size();i++) {
            arrayList.add(new NameDef(rowSet.get(i).toMap()));
        }
        return arrayList;
    }

    /**
     * An empty list still yields a RowSet with the F_NAME column. Every element must be a NameDef,
     * or the cast throws.
     */
    public static RowSet toRowSet(final ArrayList rows) throws HgException {
        final ArrayList fields = new ArrayList();

        fields.add(new Field("F_NAME", 12));

        final RowSet rowSet = new RowSet(fields);
        for (int i=0;i<rows.size();i++) {
            final NameDef row = (NameDef)rows.get(i);
            rowSet.add(new Row(row.toMap()));
        }
        return rowSet;
    }
}
