/*
 * Holds a named SQL statement belonging to a data source, together with a delay value, and
 * converts it to and from maps keyed F_DS_NAME, F_NAME, F_SQL and F_DELAY. fromRowSet makes one
 * record per row, and toRowSet builds four columns with type code 12 and adds one row per record.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: SqlStatementRecord</p>
 * <p>Description: STATEMENT数据对象</p>
 */
public class SqlStatementRecord {
  public String dsName = "";

  public String name = "";

  public String sql = "";

  /**
   * The delay is kept as text, "0" by default.
   */
  public String delay = "0";

  public SqlStatementRecord() {
  }

  public SqlStatementRecord(HashMap map) {
    dsName = (String) map.get("F_DS_NAME");
    name = (String) map.get("F_NAME");
    sql = (String) map.get("F_SQL");
    // A map without F_DELAY sets delay to null, replacing the "0" default.
    delay = (String) map.get("F_DELAY");
  }

  public HashMap toMap() {
    HashMap map = new HashMap();
    map.put("F_DS_NAME", dsName);
    map.put("F_NAME", name);
    map.put("F_SQL", sql);
    map.put("F_DELAY", delay);
    return map;
  }

  public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
    ArrayList vec = new ArrayList();
    for (int i = 0; i < rowSet.size(); i++) {
      SqlStatementRecord o = new SqlStatementRecord(rowSet.get(i).toMap());
      vec.add(o);
    }
    return vec;
  }

  /**
   * All four columns, including F_DELAY, are declared with the same type code, 12.
   */
  public static RowSet toRowSet(ArrayList vec) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_DS_NAME", 12));
    fields.add(new Field("F_NAME", 12));
    fields.add(new Field("F_SQL", 12));
    fields.add(new Field("F_DELAY", 12));
    RowSet rowSet = new RowSet(fields);
    for (int i = 0; i < vec.size(); i++) {
      SqlStatementRecord o = (SqlStatementRecord) vec.get(i);
      rowSet.add(new Row(o.toMap()));
    }
    return rowSet;
  }

}
