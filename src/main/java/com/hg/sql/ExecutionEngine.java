package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs a script for a connection step by step: statements whose path (see Statement2.findPath)
 * holds a breakpoint suspend the run until it is resumed; while suspended, variables can be read
 * and expressions evaluated in the block of any statement.
 */
public class ExecutionEngine {
	private SqlConnection connection;
	private Session root;
	private HashSet breakpoints = new HashSet();
	public Statement2 currentStatement;
	public boolean suspended = false;

	public ExecutionEngine(SqlConnection connection) {
		this.connection = connection;
	}

	/**
	 * Parses the script and marks the statements at breakpoints busy, so they wait in
	 * Statement2.acquireLock when reached.
	 */
	public void compile(String sql) throws HgException {
		// Each compile builds a fresh tree, so breakpoints are reapplied to it from the stored
		// set.
		root = new Session(null);
		root.description = "SCRIPT";
		root.statements = ArgSplitter.parse(root, sql);
		root.prepare();
		Object[] paths = breakpoints.toArray();
		for (int i = 0; i < paths.length; i++) {
			root.resolvePath(connection, (String) paths[i]).busy = true;
		}
	}

	public void setBreakpoint(String path) throws HgException {
		breakpoints.add(path);
		// Before compile the path is only recorded, and compile marks it later.
		if (root != null) {
			root.resolvePath(connection, path).busy = true;
		}
	}

	public void clearBreakpoint(String path) throws HgException {
		breakpoints.remove(path);
		if (root != null) {
			Statement2 s = root.resolvePath(connection, path);
			s.busy = false;
			// Clearing the breakpoint the run stops at also lifts the suspension.
			if (s == currentStatement) {
				suspended = false;
			}
		}
	}

	private Session blockOf(String path) throws HgException {
		Statement2 s = path == null || path.length() == 0 ? root : root.resolvePath(connection, path);
		if (s instanceof Session) {
			return (Session) s;
		}
		// A statement outside any block reads the script's variables.
		return s.session != null ? s.session : root;
	}

	public HashMap getVariables(String path) throws HgException {
		HashMap vars = new HashMap();
		Session s = blockOf(path);
		// The chain is ordered outermost first, so inner blocks overwrite outer names. Within a
		// block, blockVars overwrite variables, matching getVariable's order.
		ArrayList chain = new ArrayList();
		for (; s != null; s = s.session) {
			chain.add(0, s);
		}
		for (int i = 0; i < chain.size(); i++) {
			Session b = (Session) chain.get(i);
			vars.putAll(b.variables);
			vars.putAll(b.blockVars);
		}
		return vars;
	}

	public Object evaluate(String path, String expression) throws HgException {
		// Only the first statement of the expression text is evaluated.
		SqlExpression e = new SqlExpression(blockOf(path), ArgSplitter.splitStatements(expression)[0]);
		e.maxLength = 9001;
		e.execute(connection);
		return e.result;
	}

	/**
	 * The SQL of the statements below the one at path (the whole script for an empty path).
	 */
	public ArrayList listStatements(String path) throws HgException {
		Statement2 s = path == null || path.length() == 0 ? root : root.resolvePath(connection, path);
		ArrayList children = s.getChildren(connection);
		ArrayList l = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			Statement2 c = (Statement2) children.get(i);
			// Null children are listed as empty strings to keep positions.
			l.add(c == null ? "" : c.getSql());
		}
		return l;
	}

	/**
	 * Runs the compiled script.
	 */
	public void run() throws HgException {
		// compile must run first, because root is null until then.
		root.execute(connection);
		connection.result = root.result;
		connection.resultCode = root.maxLength;
	}
}
