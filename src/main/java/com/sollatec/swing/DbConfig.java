/*
 * Plain holder for one JDBC connection setting, filled by loadConfigs from an XML resource on the
 * class path. toString returns the name, so lists and combo boxes display it.
 */
package com.sollatec.swing;

import com.hg.util.FileUtils;
import com.hg.util.XmlUtil;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * JDBC连接配置
 */
public class DbConfig {
  public String name;
  public String driver;
  public String url;
  public String user;
  public String password;
  public String schema;
  public String loadType;

  public String toString() {
    return name;
  }

  /**
   * Reads every /data/table/row and copies the texts of the child elements NAME, DRIVER, URL,
   * USER, PASSWORD, DBSCHEMA and LOADTYPE into the fields. A missing child leaves that field null.
   */
  public static DbConfig[] loadConfigs() {
    DbConfig[] configs = new DbConfig[0];
    try {
      SAXReader reader = XmlUtil.createSAXReader();
      FileUtils file = new FileUtils(
          "class://com.hg.swing.Resource/img/jdbc.xml");
      Document doc = reader.read(file.openInputStream());
      List list = doc.selectNodes("/data/table/row");
      configs = new DbConfig[list.size()];
      for (int ii = 0; ii < list.size(); ii++) {
        Element element = (Element) list.get(ii);
        DbConfig config = new DbConfig();
        config.name = element.elementText("NAME");
        config.driver = element.elementText("DRIVER");
        config.url = element.elementText("URL");
        config.user = element.elementText("USER");
        config.password = element.elementText("PASSWORD");
        config.schema = element.elementText("DBSCHEMA");
        config.loadType = element.elementText("LOADTYPE");
        configs[ii] = config;
      }
    }
    catch (Exception ex) {
    }

    // If an exception occurs, the last assigned array is returned. That is an empty array when
    // reading fails, or a sized array with trailing null slots when mapping stops midway.
    return configs;
  }
}
