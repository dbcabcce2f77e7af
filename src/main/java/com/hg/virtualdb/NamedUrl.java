/*
 * Record of a name and a URL. The map constructor and toMap use the keys F_NAME and F_URL, and
 * fromRowSet and toRowSet apply them to each row in order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class NamedUrl {

    public String name = "";
    public String url = "";

    public NamedUrl() {
    }
    /**
     * A missing key leaves its field null; a value that is not a String makes the cast throw.
     */
    public NamedUrl(HashMap row) {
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
            arrayList.add(new NamedUrl(rowSet.get(i).toMap()));
        }
        return arrayList;
    }

    /**
     * Columns are named after toMap's keys, so new Row(toMap()) fills both. A null element passes
     * the cast but throws NullPointerException at toMap.
     */
    public static RowSet toRowSet(final ArrayList rows) throws HgException {
        final ArrayList fields = new ArrayList();

        fields.add(new Field("F_NAME", 12));
        fields.add(new Field("F_URL", 12));

        final RowSet rowSet = new RowSet(fields);
        for (int i=0;i<rows.size();i++) {
            final NamedUrl row = (NamedUrl)rows.get(i);
            rowSet.add(new Row(row.toMap()));
        }
        return rowSet;
    }

}
