/*
 * Record of one procedure parameter: data source name, parameter name, type code, order and
 * procedure name. It converts to and from maps keyed F_DS_NAME, F_NAME, F_TYPE, F_ORDER and
 * F_PROC_NAME. The two numbers travel as decimal strings, so a round trip through toMap and the
 * map constructor keeps their values. fromRowSet and toRowSet apply this to every row in order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class ProcParamDef {

    public String dsName = "";
    public String name = "";

    /**
     * The type code is -5 for a parameter built without a map.
     */
    public int type = -5;

    /**
     * Kept as an int and written out as text, so 2 becomes "2".
     */
    public int order = 0;
    public String procName = "";

    public ProcParamDef() {
    }
    public ProcParamDef(final HashMap row){
        this.dsName = (String)row.get("F_DS_NAME");
        this.name = (String)row.get("F_NAME");
        // Both numeric keys must hold parseable strings; null, or text such as "x", throws
        // NumberFormatException.
        this.type = Integer.parseInt((String)row.get("F_TYPE"));
        this.order = Integer.parseInt((String)row.get("F_ORDER"));
        this.procName = (String)row.get("F_PROC_NAME");
    }

    public HashMap toMap() {
        final HashMap map = new HashMap();

        map.put("F_DS_NAME", this.dsName);
        map.put("F_NAME", this.name);
        map.put("F_TYPE", String.valueOf(this.type));
        map.put("F_ORDER", String.valueOf(this.order));
        map.put("F_PROC_NAME", this.procName);
        return map;
    }

    public static ArrayList fromRowSet(final RowSet rowSet) throws HgException {

        final ArrayList arrayList = new ArrayList();

        for (int i=0;i<rowSet.size();i++) {
            arrayList.add(new ProcParamDef(rowSet.get(i).toMap()));
        }
        return arrayList;
    }

    public static RowSet toRowSet(final ArrayList rows) throws HgException {
        
        final ArrayList fields = new ArrayList();
        fields.add(new Field("F_DS_NAME", 12));
        fields.add(new Field("F_NAME", 12));
        // The F_TYPE and F_ORDER columns use type code 4, even though toMap puts strings in them.
        fields.add(new Field("F_TYPE", 4));
        fields.add(new Field("F_ORDER", 4));
        fields.add(new Field("F_PROC_NAME", 12));
        
        final RowSet rowSet = new RowSet(fields);
        for (int i=0;i<rows.size();i++) {
            final ProcParamDef row = (ProcParamDef)rows.get(i);
            rowSet.add(new Row(row.toMap()));
        }
        return rowSet;

    }

}
