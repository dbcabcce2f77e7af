/*
 * Pairs a data-set name with a table and converts the pair to and from maps keyed F_NAME and
 * F_TABLE. fromRowSet makes one record per row, and toRowSet builds those two columns with type
 * code 12 and adds one row per record in list order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: TableMappingRecord</p>
 * <p>Description: 数据集名称与数据表对象</p>
 */
public class TableMappingRecord {
  public String name = "";

  public String table = "";

  public TableMappingRecord() {
  }

  public TableMappingRecord(HashMap map) {
    // Missing keys leave the fields null, not "".
    name = (String) map.get("F_NAME");
    table = (String) map.get("F_TABLE");
  }

  public HashMap toMap() {
    HashMap map = new HashMap();
    map.put("F_NAME", name);
    map.put("F_TABLE", table);
    return map;
  }

  public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
    ArrayList vec = new ArrayList();
    for (int i = 0; i < rowSet.size(); i++) {
      TableMappingRecord o = new TableMappingRecord(rowSet.get(i).toMap());
      vec.add(o);
    }
    return vec;
  }

  /**
   * An empty list gives a two-column RowSet with no rows.
   */
  public static RowSet toRowSet(ArrayList vec) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_NAME", 12));
    fields.add(new Field("F_TABLE", 12));
    RowSet rowSet = new RowSet(fields);
    for (int i = 0; i < vec.size(); i++) {
      TableMappingRecord o = (TableMappingRecord) vec.get(i);
      rowSet.add(new Row(o.toMap()));
    }
    return rowSet;
  }

}
