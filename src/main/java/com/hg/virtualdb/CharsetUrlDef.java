/*
 * Record of a name, a URL and a charset that converts to and from HashMaps keyed F_NAME, F_URL and
 * F_CHARSET. fromRowSet and toRowSet convert a whole RowSet by passing each row through the map
 * constructor or toMap, keeping row order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class CharsetUrlDef {

    public String name = "";

    public String url = "";
    public String charset = "";

    public CharsetUrlDef() {
    }
    /**
     * A missing key leaves its field null rather than the empty-string default, since get returns
     * null and the cast accepts it.
     */
    public CharsetUrlDef(final HashMap row){
        this.name = (String)row.get("F_NAME");
        this.url = (String)row.get("F_URL");
        this.charset = (String)row.get("F_CHARSET");
    }

    public HashMap toMap() {
        final HashMap map = new HashMap();


        map.put("F_NAME", this.name);
        map.put("F_URL", this.url);
        map.put("F_CHARSET", this.charset);
        return map;
    }

    public static ArrayList fromRowSet(final RowSet rowSet) throws HgException {
        final ArrayList rows = new ArrayList();
        for (int i=0;i<rowSet.size();i++) {
            final Row row2 = rowSet.get(i);
            rows.add(new CharsetUrlDef(row2.toMap()));
        }
        return rows;
    }


    /**
     * The three columns take the same names as the keys toMap writes, so each Row's map lines up
     * with the fields. An empty list yields a RowSet with its columns and no rows.
     */
    public static RowSet toRowSet(final ArrayList rows) throws HgException {
        final ArrayList fields = new ArrayList();
        fields.add(new Field("F_NAME", 12));
        fields.add(new Field("F_URL", 12));
        fields.add(new Field("F_CHARSET", 12));
        
        final RowSet rowSet = new RowSet(fields);
        for (int i=0;i<rows.size();i++) {
            final CharsetUrlDef row = (CharsetUrlDef)rows.get(i);
            rowSet.add(new Row(row.toMap()));
        }
        return rowSet;
    }

}
