/*
 * Describes an XML source (owning data source, URL, charset, name and an XPath that selects rows)
 * and converts it to and from maps keyed F_DS_NAME, F_URL, F_CHARSET, F_NAME and F_ROW_XPATH.
 * fromRowSet makes one record per row, and toRowSet builds those five columns with type code 12
 * and adds one row per record.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Title: XmlSourceRecord</p>
 * <p>Description: XML数据源对象</p>
 */
public class XmlSourceRecord {
  public String dsName = "";

  public String url = "";

  public String charset = "";

  public String name = "";

  /**
   * XPath expression, kept as text, that selects the row elements.
   */
  public String rowXpath = "";

  public XmlSourceRecord() {
  }

  public XmlSourceRecord(HashMap map) {
    // Any key missing from the map sets its field to null, not to the "" default.
    dsName = (String) map.get("F_DS_NAME");
    url = (String) map.get("F_URL");
    charset = (String) map.get("F_CHARSET");
    name = (String) map.get("F_NAME");
    rowXpath = (String) map.get("F_ROW_XPATH");
  }

  public HashMap toMap() {
    HashMap map = new HashMap();
    map.put("F_DS_NAME", dsName);
    map.put("F_URL", url);
    map.put("F_CHARSET", charset);
    map.put("F_NAME", name);
    map.put("F_ROW_XPATH", rowXpath);
    return map;
  }

  public static ArrayList fromRowSet(RowSet rowSet) throws HgException {
    ArrayList vec = new ArrayList();
    for (int i = 0; i < rowSet.size(); i++) {
      XmlSourceRecord o = new XmlSourceRecord(rowSet.get(i).toMap());
      vec.add(o);
    }
    return vec;
  }

  /**
   * Column order here fixes the order of the RowSet's columns; an empty list gives no rows.
   */
  public static RowSet toRowSet(ArrayList vec) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_DS_NAME", 12));
    fields.add(new Field("F_URL", 12));
    fields.add(new Field("F_CHARSET", 12));
    fields.add(new Field("F_NAME", 12));
    fields.add(new Field("F_ROW_XPATH", 12));
    RowSet rowSet = new RowSet(fields);
    for (int i = 0; i < vec.size(); i++) {
      XmlSourceRecord o = (XmlSourceRecord) vec.get(i);
      rowSet.add(new Row(o.toMap()));
    }
    return rowSet;
  }

}
