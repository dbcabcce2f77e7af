/*
 * Record of a name and a URL that converts to and from maps keyed F_NAME and F_URL. fromRowSet and
 * toRowSet carry a whole RowSet across, one object or Row per row, in the same order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class UrlDef {

    public String name = "";
    public String url = "";

    public UrlDef() {
    }
    /**
     * An absent key gives a null field instead of the empty default.
     */
    public UrlDef(final HashMap row){
        this.name = (String)row.get("F_NAME");
        this.url = (String)row.get("F_URL");
    }

    public HashMap toMap() {
        final HashMap map = new HashMap();


        map.put("F_NAME", this.name);
        map.put("F_URL", this.url);
        return map;
    }

    public static ArrayList fromRowSet(final RowSet rowSet) throws HgException {
        final ArrayList arrayList = new ArrayList();
        for (int i=0;i<rowSet.size();i++) {
            final Row row2 = rowSet.get(i);
            arrayList.add(new UrlDef(row2.toMap()));
        }
        return arrayList;
    }

    /**
     * The column names must stay equal to toMap's keys for each new Row to fill them. An empty
     * list gives a RowSet with both columns and no rows.
     */
    public static RowSet toRowSet(final ArrayList rows) throws HgException {
        final ArrayList fields = new ArrayList();
        fields.add(new Field("F_NAME", 12));
        fields.add(new Field("F_URL", 12));
        
        final RowSet rowSet = new RowSet(fields);
        for (int i=0;i<rows.size();i++) {
            final UrlDef row = (UrlDef)rows.get(i);
            rowSet.add(new Row(row.toMap()));
        }
        return rowSet;
    }
}
