package com.hg.sql;

import com.hg.util.HgException;

/**
 * COMMIT, ROLLBACK and BEGIN/START TRANSACTION (switches autocommit off for the connection).
 */
public class TransactionStatement extends Statement2 {

	public TransactionStatement(Session session, String text) {
		// Trimmed so the startsWith tests in execute see the keyword first.
		super(session, text.trim());
	}

	public static boolean isTransactionCommand(String sql) {
		String s = sql.trim();
		// Only exact upper-case forms match; lower case or doubled spaces between words are not
		// recognised.
		return s.equals("COMMIT") || s.equals("COMMIT WORK") || s.equals("ROLLBACK") || s.equals("ROLLBACK WORK")
				|| s.equals("BEGIN TRANSACTION") || s.equals("BEGIN TRAN") || s.equals("START TRANSACTION");
	}

	public void execute(SqlConnection connection) throws HgException {
		super.execute(connection);
		// Anything not starting with COMMIT or ROLLBACK is taken as a BEGIN/START form.
		if (text.startsWith("COMMIT")) {
			connection.commit();
		} else if (text.startsWith("ROLLBACK")) {
			// rollback() only undoes a prepared commit; rollbackAll also drops the pending changes
			connection.rollbackAll();
		} else {
			// changes wait for COMMIT or ROLLBACK from here on (as ALTER SESSION SET AUTOCOMMIT FALSE)
			connection.setAutoCommit(false);
		}
		result = "";
	}
}
