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
    // Built with empty args, condition is null and there is nothing to prepare.
    if (condition != null) {
      condition.prepare();
    }
    prepared = true;
  }

}
