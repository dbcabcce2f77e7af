/*
 * Describes a data source as a name, a URL and a charset, and converts it to and from maps keyed
 * F_NAME, F_URL and F_CHARSET. DatabaseManager reads these records at init and registers each as a
 * source, and createDatabase builds one for a new source. fromRowSet and toRowSet convert row by
 * row in list order.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: UrlSourceRecord</p>
 * <p>Description: 远程数据源对象</p>
 */
public class UrlSourceRecord {
  public String name = "";

  public String url = "";

  /**
   * DatabaseManager.registerSource copies this value into the source's homeUrl.
   */
  public String charset = "";

  public UrlSourceRecord() {
  }

  public UrlSourceRecord(HashMap map) {
    name = (String) map.get("F_NAME");
    url = (String) map.get("F_URL");
    // Missing keys leave fields null rather than "".
    charset =   (String) map.get("F_CHARSET");
  }

  public HashMap toMap() {
    HashMap map = new HashMap();
    map.put("F_NAME", name);
    map.put("F_URL", url);
    map.put("F_CHARSET", charset);
    return map;
  }

  public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
    ArrayList vec = new ArrayList();
    for (int i = 0; i < rowSet.size(); i++) {
      UrlSourceRecord o = new UrlSourceRecord(rowSet.get(i).toMap());
      vec.add(o);
    }
    return vec;
  }

  /**
   * The three columns use type code 12, and rows follow the list's order.
   */
  public static RowSet toRowSet(ArrayList vec) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_NAME", 12));
    fields.add(new Field("F_URL", 12));
    fields.add(new Field("F_CHARSET", 12));
    RowSet rowSet = new RowSet(fields);
    for (int i = 0; i < vec.size(); i++) {
      UrlSourceRecord o = (UrlSourceRecord) vec.get(i);
      rowSet.add(new Row(o.toMap()));
    }
    return rowSet;
  }

}
