/*
 * Presents the JVM's system properties as a table with KEY and VALUE columns. select copies them
 * into a new list of maps, while insert, delete and update change the live System properties
 * directly.
 */
package com.hg.virtualdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p>Title: SystemPropertyDataSet</p>
 * <p>Description:系统配置文件数据类型 </p>
 */
@SuppressWarnings("unchecked")
public class SystemPropertyDataSet extends AbstractJDataSet{

  public List select() {
    ArrayList al = new ArrayList();
    Properties p = System.getProperties();
    Iterator it = p.keySet().iterator();
    while(it.hasNext()) {
      // The cast assumes every property key is a String; a non-String key throws
      // ClassCastException.
      String key = (String)it.next();
      HashMap hm = new HashMap();
      hm.put("KEY", key);
      // getProperty gives "" for a value that is not a String.
      hm.put("VALUE",p.getProperty(key, ""));
      al.add(hm);
    }
    return al;
  }

  /**
   * A condition without KEY is a no-op.
   */
  public void delete(Map condition) {
    if (!condition.containsKey("KEY")){
      return;
    }
    System.getProperties().remove(condition.get("KEY"));

  }

  public void insert(Map condition) {
    if (!condition.containsKey("KEY") || !condition.containsKey("VALUE")) {
      return;
    }
    System.getProperties().put(condition.get("KEY"), condition.get("VALUE"));
  }

  /**
   * The property matched by condition is removed first; if record lacks KEY or VALUE, nothing
   * replaces it.
   */
  public void update(Map condition, Map record) {
    delete(condition);
    insert(record);
  }

}
