/*
 * Record of a field's name, set name and integer type. It round-trips through maps keyed F_NAME,
 * F_SET_NAME and F_TYPE and through RowSets built from those maps, one row per object in order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class FieldDef {
    public String name = "";
    public String setName = "";
    /**
     * Keeps the code 12 when the object is built with the no-argument constructor.
     */
    public int type = 12;
    
    public FieldDef() {
    }
    public FieldDef(final HashMap row){
        this.name = (String)row.get("F_NAME");
        this.setName = (String)row.get("F_SET_NAME");
        // F_TYPE is held as a decimal string, so "4" becomes 4. A missing or non-numeric value
        // throws NumberFormatException.
        this.type = Integer.parseInt((String)row.get("F_TYPE"));
    }
    public HashMap toMap() {
        final HashMap map = new HashMap();

        map.put("F_NAME", this.name);
        map.put("F_SET_NAME", this.setName);
        // Written back as a string so that the map constructor's parseInt can read it again.
        map.put("F_TYPE", String.valueOf(this.type));
        return map;
    }
    public static ArrayList fromRowSet(com.hg.data.RowSet rowSet) throws HgException {
        final ArrayList arr = new ArrayList();
        for (int i=0;i<rowSet.size();i++) {
            arr.add(new FieldDef(rowSet.get(i).toMap()));
        }
        return arr;
    }

    public static RowSet toRowSet(final ArrayList rows) throws HgException {
        final ArrayList fields = new ArrayList();
        fields.add(new Field("F_NAME", 12));
        fields.add(new Field("F_SET_NAME", 12));
        // The F_TYPE column uses code 12, matching the string that toMap stores.
        fields.add(new Field("F_TYPE", 12));
        final RowSet rowSet = new RowSet(fields);
        for (int i=0;i<rows.size();i++) {
            final FieldDef row = (FieldDef)rows.get(i);
            rowSet.add(new Row(row.toMap()));
        }
        return rowSet;
    }

}
