/*
 * A file-backed procedure of type XML. createTable copies each column into a DataField with the
 * same name and type code and passes that list to DatabaseManager2.createXmlDatasetDefault.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.util.HgException;

import java.util.ArrayList;

public class XmlDataSet extends FileProc {

  public XmlDataSet(String name, String path, DatabaseManager2 source) {
    super(name, path, source);
    type = "XML";
  }

  public void createTable(com.hg.sql.SqlContext source, String table, ArrayList columns) throws HgException {
    // Each Field is rebuilt as a DataField, keeping the column order.
    ArrayList fields = new ArrayList();
    for (int i = 0; i < columns.size(); i++) {
      Field field = (Field) columns.get(i);
      fields.add(new com.hg.data.DataField(field.name, field.type));
    }
    XmlDataTable ds = new XmlDataTable(table, this, fields);
    ds.fileName = table + ".XML";

    // The SqlContext given must be a DatabaseManager2, or this cast throws ClassCastException.
    DatabaseManager2 dt = (DatabaseManager2) source;
    dt.createXmlDatasetDefault(table, this, fields);
  }

}
