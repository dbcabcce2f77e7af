/*
 * Record pairing a data source name with a name. It converts to and from HashMaps keyed F_DS_NAME
 * and F_NAME and, through those maps, to and from RowSets row by row in order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class DsNameDef {

    public String dsName = "";
    public String name = "";

    public DsNameDef() {
    }
    /**
     * An absent key leaves its field null; a value in the map that is not a String throws
     * ClassCastException.
     */
    public DsNameDef(final HashMap row){
        this.dsName = (String)row.get("F_DS_NAME");
        this.name = (String)row.get("F_NAME");
    }

    public HashMap toMap() {
        final HashMap map = new HashMap();

        map.put("F_DS_NAME", this.dsName);
        map.put("F_NAME", this.name);
        return map;
    }

    public static ArrayList fromRowSet(final RowSet rowSet) throws HgException {
        
        final ArrayList arrayList = new ArrayList();
        for (int i=0;i<rowSet.size();i++) {
            final DsNameDef row = new DsNameDef(rowSet.get(i).toMap());
            arrayList.add(row);
        }
        return arrayList;
    }
    
    /**
     * Field names match the keys toMap writes, so each Row's values line up with the columns.
     * Every list element must be a DsNameDef, or the cast throws.
     */
    public static RowSet toRowSet(final ArrayList rows) throws HgException {
        final ArrayList fields = new ArrayList();
        fields.add(new Field("F_DS_NAME", 12));
        fields.add(new Field("F_NAME", 12));

        final RowSet rowSet = new RowSet(fields);
        for (int i=0;i<rows.size();i++) {
            final DsNameDef row = (DsNameDef)rows.get(i);
            rowSet.add(new Row(row.toMap()));
        }
        return rowSet;
    }
}
