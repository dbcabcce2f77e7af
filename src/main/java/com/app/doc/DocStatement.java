/*
 * Statement whose queries go straight to the owning connection, returning its result set
 * unchanged.
 */
package com.app.doc;

import com.hg.jdbc.HgStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

class DocStatement extends HgStatement {

  public DocStatement(DocConnection owner) {
    super(owner);
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    ResultSet rs = owner.executeQuery(sql);

    return rs;
  }
}
