/*
 * A file-backed procedure of type EXCEL; createTable passes the table name, this object and the
 * columns on to DatabaseManager2.createExcelDatasetDefault.
 */
package com.hg.virtualdb;

import com.hg.util.HgException;

import java.util.ArrayList;

public class ExcelDataSet extends FileProc {

  public ExcelDataSet(String name, String path, DatabaseManager2 source) {
    super(name, path, source);
    type = "EXCEL";
  }

  public void createTable(com.hg.sql.SqlContext source, String table, ArrayList columns) throws HgException {
    ExcelTable ds = new ExcelTable(table, this, columns);
    ds.fileName = table + ".XLS";

    // The SqlContext given must be a DatabaseManager2, or this cast throws ClassCastException.
    DatabaseManager2 dt = (DatabaseManager2) source;
    dt.createExcelDatasetDefault(table, this, columns);
  }

}
