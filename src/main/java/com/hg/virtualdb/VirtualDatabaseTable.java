package com.hg.virtualdb;

import com.hg.sql.ConnCommandExecutor;

/**
 * The connection to the database server itself, for CREATE/DROP DATABASE and SELECT.
 */
public class VirtualDatabaseTable extends ConnCommandExecutor {

  /**
   * All behaviour comes from ConnCommandExecutor; this only passes the manager.
   */
  public VirtualDatabaseTable(DatabaseManager manager) {
    super(manager);
  }
}
