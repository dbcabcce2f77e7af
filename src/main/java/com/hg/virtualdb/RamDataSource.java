/*
 * A schema of type RAM; createTable builds a RamTable for it and then hands the table to the
 * connection's createRamDataset.
 */
package com.hg.virtualdb;

import com.hg.sql.Schema;
import com.hg.sql.SqlContext;
import com.hg.util.HgException;

import java.util.ArrayList;

public class RamDataSource extends Schema {
  public RamDataSource(String dn_) {
    this.name = dn_;
    this.type = "RAM";
  }

  /**
   * conn must be a DatabaseManager2, or the cast throws ClassCastException after the RamTable is
   * built.
   */
  public void createTable(SqlContext conn, String tn_, ArrayList fields) throws HgException {
    new RamTable(tn_, this, fields);
    ((DatabaseManager2)conn).createRamDataset(tn_, this.name, fields);
  }
}
