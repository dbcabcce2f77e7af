package com.hg.sql;

import com.hg.util.HgException;

/**
 * Aborts a procedure by throwing a marker exception that callers look for.
 */
public class ConditionalExit extends Statement2 {

  private Condition condition;

  /**
   * Conditional abort to terminate a procedure.
   */
  public ConditionalExit(Session session, String args) {
    super(session, "");

    if (args.length() > 0) {
      condition = new Condition(session, args);
    }

  }

  public void execute(SqlConnection conn) throws HgException {
    // With no condition the exit always fires.
    if (condition == null || condition.evaluate(conn)) {
      throw new HgException("$SYS_SQL_EXIT$");
    }
  }

  public void prepare() throws HgException {
    // Throws if built with empty args, because condition is then null.
    condition.prepare();
    prepared = true;
  }

}
