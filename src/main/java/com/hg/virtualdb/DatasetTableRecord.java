/*
 * Maps a data-set name within a data source (dsName) to a table, and converts records to and from
 * maps keyed F_DS_NAME, F_NAME and F_TABLE. fromRowSet reads one record per row, and toRowSet
 * declares those three columns with type code 12 and adds one row per record in list order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: DatasetTableRecord</p>
 * <p>Description: 数据集与数据表映射</p>
 */
public class DatasetTableRecord {
  public String dsName = "";

  public String name = "";

  public String table = "";

  public DatasetTableRecord() {
  }

  public DatasetTableRecord(HashMap map) {
    // Any key missing from the map leaves that field null rather than the "" default.
    dsName = (String) map.get("F_DS_NAME");
    name = (String) map.get("F_NAME");
    table = (String) map.get("F_TABLE");
  }

  public HashMap toMap() {
    HashMap map = new HashMap();
    map.put("F_DS_NAME", dsName);
    map.put("F_NAME", name);
    map.put("F_TABLE", table);
    return map;
  }

  public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
    ArrayList vec = new ArrayList();
    for (int i = 0; i < rowSet.size(); i++) {
      DatasetTableRecord o = new DatasetTableRecord(rowSet.get(i).toMap());
      vec.add(o);
    }
    return vec;
  }

  /**
   * Column order here, F_DS_NAME, F_NAME, F_TABLE, fixes the column order of the resulting RowSet.
   */
  public static RowSet toRowSet(ArrayList vec) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_DS_NAME", 12));
    fields.add(new Field("F_NAME", 12));
    fields.add(new Field("F_TABLE", 12));
    RowSet rowSet = new RowSet(fields);
    for (int i = 0; i < vec.size(); i++) {
      DatasetTableRecord o = (DatasetTableRecord) vec.get(i);
      rowSet.add(new Row(o.toMap()));
    }
    return rowSet;
  }

}
