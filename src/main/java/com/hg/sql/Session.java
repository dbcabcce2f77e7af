package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A block of statements with its own variables; blocks nest through session (the enclosing one).
 * Variables are looked up from the innermost block outwards.
 */
public class Session extends Statement2 {
	public ArrayList statements = new ArrayList();
	public ArrayList exceptionHandlers;
	/** variables passed in (parameters, trigger rows) */
	public HashMap variables = new HashMap();
	/** variables created by assignments inside the block */
	public HashMap blockVars = new HashMap();
	public String description = "";

	public Session(Session parent) {
		super(parent, "");
	}

	public void prepare() throws HgException {
		for (int i = 0; i < statements.size(); i++) {
			((Statement2) statements.get(i)).prepare();
		}
		prepared = true;
	}

	public void execute(SqlConnection connection) throws HgException {
		if (!prepared) {
			prepare();
		}
		acquireLock(connection);
		try {
			runAll(statements, connection);
		} catch (HgException e) {
			String msg = e.getMessage();
			if (msg != null && (msg.equals("$SYS_SQL_EXIT$") || msg.equals("$SYS_SQL_RETURN$"))) {
				// RETURN ends the outermost block normally; EXIT is left to the loop around it
				if (session == null && msg.equals("$SYS_SQL_RETURN$")) {
					return;
				}
				throw e;
			}
			// Without handlers the error propagates unchanged.
			if (exceptionHandlers == null) {
				throw e;
			}
			// Handlers read the message as SQLERRM from this block, and a null message becomes an
			// empty string. An error raised inside a handler propagates and is not caught again.
			blockVars.put("SQLERRM", msg == null ? "" : msg);
			runAll(exceptionHandlers, connection);
		}
	}

	private void runAll(ArrayList list, SqlConnection connection) throws HgException {
		Statement2 s;
		// result, minLength and maxLength are copied only after a statement returns normally. That
		// way a RETURN's value, already set on the root, is not overwritten while the marker
		// exception unwinds.
		for (int i = 0; i < list.size(); i++) {
			s = (Statement2) list.get(i);
			s.execute(connection);
			result = s.result;
			minLength = s.minLength;
			maxLength = s.maxLength;
		}
	}

	public ArrayList getChildren(SqlConnection connection) throws HgException {
		ArrayList l = new ArrayList(statements);
		if (exceptionHandlers != null) {
			// Handlers follow the statements, so child indices continue into them.
			l.addAll(exceptionHandlers);
		}
		return l;
	}

	public String getSql() {
		return description.length() > 0 ? description : "BEGIN";
	}

	/**
	 * Value of a variable in this block or an enclosing one; null when it is not defined.
	 */
	public Object getVariable(String name) {
		// containsKey lets a variable hold null and still shadow outer blocks. getVariable cannot
		// tell that from an undefined name.
		if (blockVars.containsKey(name)) {
			return blockVars.get(name);
		}
		if (variables.containsKey(name)) {
			return variables.get(name);
		}
		if (session != null) {
			return session.getVariable(name);
		}
		return null;
	}

	/**
	 * Sets a variable where it is already defined, from this block outwards. Returns false when
	 * no block defines it.
	 */
	public boolean trySetVar(SqlConnection connection, String name, Object value) throws HgException {
		if (blockVars.containsKey(name)) {
			blockVars.put(name, value);
			return true;
		}
		// An unknown name is never created here; the caller decides where a new variable goes.
		if (variables.containsKey(name)) {
			variables.put(name, value);
			return true;
		}
		if (session != null) {
			return session.trySetVar(connection, name, value);
		}
		return false;
	}

	/**
	 * Block variable by name, falling back to the variables of the current thread.
	 */
	public Object getThreadVar(String name) throws HgException {
		Object o = getVariable(name);
		// A block variable that holds null also falls through to the thread variables.
		if (o == null) {
			o = SqlConnection.getThreadVar(name);
		}
		return o;
	}

	public Object getAttribute(String name) {
		return getVariable(name);
	}

	/**
	 * The outermost block, which holds the result of a RETURN.
	 */
	public Session getRoot() {
		Session s = this;
		while (s.session != null) {
			s = s.session;
		}
		return s;
	}
}
