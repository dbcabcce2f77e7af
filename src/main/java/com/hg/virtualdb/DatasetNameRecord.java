/*
 * Holds one data-set name and converts it to and from the F_NAME map form and a RowSet. fromRowSet
 * makes one record per row, and toRowSet builds a single F_NAME column with type code 12 and adds
 * one row per record.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: DatasetNameRecord</p>
 * <p>Description: 数据集名称对象</p>
 */
public class DatasetNameRecord {
  public String name = "";

  public DatasetNameRecord() {
  }

  public DatasetNameRecord(HashMap map) {
    // A map without F_NAME sets name to null, not to the "" default.
    name = (String) map.get("F_NAME");
  }

  public HashMap toMap() {
    HashMap map = new HashMap();
    map.put("F_NAME", name);
    return map;
  }

  public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
    ArrayList vec = new ArrayList();
    for (int i = 0; i < rowSet.size(); i++) {
      DatasetNameRecord o = new DatasetNameRecord(rowSet.get(i).toMap());
      vec.add(o);
    }
    return vec;
  }

  /**
   * Records come back in list order; an empty list gives a RowSet with the column and no rows.
   */
  public static RowSet toRowSet(ArrayList vec) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_NAME", 12));
    RowSet rowSet = new RowSet(fields);
    for (int i = 0; i < vec.size(); i++) {
      DatasetNameRecord o = (DatasetNameRecord) vec.get(i);
      rowSet.add(new Row(o.toMap()));
    }
    return rowSet;
  }

}
