/*
 * Record of a data source name, a name, a class name and an init string, stored under the keys
 * F_DS_NAME, F_NAME, F_CLASS and F_INIT. fromRowSet and toRowSet convert whole RowSets by passing
 * each row through the map constructor or toMap, keeping order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class DsObjectDef {
    
    public String dsName = "";
    public String name = "";

    /**
     * Kept under the key F_CLASS in both directions.
     */
    public String className = "";

    public String init = "";

    public DsObjectDef() {
    }
    /**
     * Reads the same four keys toMap writes, so new DsObjectDef(def.toMap()) gives the same field
     * values; any missing key gives null.
     */
    public DsObjectDef(final HashMap row){
        this.dsName = (String)row.get("F_DS_NAME");
        this.name = (String)row.get("F_NAME");
        this.className = (String)row.get("F_CLASS");
        this.init = (String)row.get("F_INIT");
    }

    public HashMap toMap() {
        final HashMap map = new HashMap();

        map.put("F_DS_NAME", this.dsName);
        map.put("F_NAME", this.name);
        map.put("F_CLASS", this.className);
        map.put("F_INIT", this.init);
        return map;
    }

    public static ArrayList fromRowSet(final RowSet rowSet) throws HgException {

        final ArrayList arrayList = new ArrayList();

        for (int i=0;i<rowSet.size();i++) {
            final Row row = rowSet.get(i);
            arrayList.add(new DsObjectDef(row.toMap()));
        }
        return arrayList;
    }

    /**
     * Four columns, all with type code 12 and named after toMap's keys. An empty list gives a
     * RowSet with its columns but no rows.
     */
    public static RowSet toRowSet(final ArrayList rows) throws HgException {
        
        final ArrayList fields = new ArrayList();
        fields.add(new Field("F_DS_NAME", 12));
        fields.add(new Field("F_NAME", 12));
        fields.add(new Field("F_CLASS", 12));
        fields.add(new Field("F_INIT", 12));

        final RowSet rowSet = new RowSet(fields);
        for (int i=0;i<rows.size();i++) {
            final DsObjectDef row = (DsObjectDef)rows.get(i);
            rowSet.add(new Row(row.toMap()));
        }
        return rowSet;
    }
}
