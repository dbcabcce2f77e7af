/*
 * Describes one field of a data set (name, type code, owning set, optional sequence and a non-null
 * flag) and converts it to and from maps keyed F_NAME, F_TYPE, F_SET_NAME, F_SEQUENCE and
 * F_NOTNULL. Every map value is a string, so type and notNull are written as text and parsed back.
 * fromRowSet and toRowSet apply that conversion to each row or record in turn.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: FieldDefRecord</p>
 * <p>Description: 字段定义对象</p>
 */
public class FieldDefRecord {
  public String name = "";

  /**
   * Defaults to type code 12, the same code the string columns below use.
   */
  public int type = 12;

  public String setName = "";
  /**
  * 预定义序列
  */
  public String sequence = "";
  /**
  * 创建时非空检查
  */
  public boolean notNull = false;

  public FieldDefRecord() {
  }

  public FieldDefRecord(HashMap map) {
    name = (String) map.get("F_NAME");
    // F_TYPE must be a decimal string such as "4"; a missing or non-numeric value throws
    // NumberFormatException.
    type = Integer.parseInt( (String) map.get("F_TYPE"));
    setName = (String) map.get("F_SET_NAME");
    // Only sequence and notNull fall back to defaults when their key is missing; name and setName
    // become null.
    sequence = MapUtil.getString(map, "F_SEQUENCE", "");
    notNull = MapUtil.getBoolean(map, "F_NOTNULL", false);
  }

  public HashMap toMap() {
    HashMap map = new HashMap();
    map.put("F_NAME", name);
    map.put("F_TYPE", String.valueOf(type));
    map.put("F_SET_NAME", setName);
    map.put("F_SEQUENCE", sequence);
    // notNull is written as "true" or "false", the text the map constructor reads back through
    // MapUtil.getBoolean.
    map.put("F_NOTNULL", String.valueOf(notNull));
    return map;
  }

  public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
    ArrayList vec = new ArrayList();
    for (int i = 0; i < rowSet.size(); i++) {
      FieldDefRecord o = new FieldDefRecord(rowSet.get(i).toMap());
      vec.add(o);
    }
    return vec;
  }

  public static RowSet toRowSet(ArrayList vec) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_NAME", 12));
    // F_TYPE is declared with type code 4, while toMap stores it as a string.
    fields.add(new Field("F_TYPE", 4));
    fields.add(new Field("F_SET_NAME", 12));
    fields.add(new Field("F_SEQUENCE", 12));
    fields.add(new Field("F_NOTNULL", 12));
    RowSet rowSet = new RowSet(fields);
    for (int i = 0; i < vec.size(); i++) {
      FieldDefRecord o = (FieldDefRecord) vec.get(i);
      rowSet.add(new Row(o.toMap()));
    }
    return rowSet;
  }

}
