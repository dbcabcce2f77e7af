/*
 * Runs an IF / ELSE IF / ELSE chain held as two parallel lists, where index i pairs a branch's
 * condition (null for ELSE) with the block run when it holds. execute prepares lazily, takes the
 * lock, runs the first branch whose condition is null or true, and copies that block's result and
 * length bounds onto itself; when no branch matches, none of those fields is set. getChildren
 * flattens the chain into marker statements, the conditions and each block's own children.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

public class IfStatement extends Session {

	/**
	 * Branch conditions in order; a null entry is the ELSE branch and always matches, so any entry
	 * after a null is never reached by execute.
	 */
	public ArrayList conditions = new ArrayList();
	/**
	 * Blocks aligned by index with conditions; execute and getChildren cast them to Session and
	 * read one per condition, so there must be at least as many blocks as conditions.
	 */
	public ArrayList thenBlocks = new ArrayList();

	public IfStatement(Session parent) {
		super(parent);
	}

	@Override
	public void execute(SqlConnection conn) throws HgException {
		if (!prepared) {
			prepare();
		}
		acquireLock(conn);
		for (int i = 0; i < conditions.size(); i++) {
			Condition cond = (Condition) conditions.get(i);
			// The first branch that matches wins, so at most one block runs per call.
			if (cond == null || (cond != null && cond.evaluate(conn))) {
				Session sess = (Session) thenBlocks.get(i);
				sess.execute(conn);
				// Copying the block's result and bounds lets callers read this statement as if it
				// were the executed block.
				result = sess.result;
				minLength = sess.minLength;
				maxLength = sess.maxLength;
				return;
			}
		}
	}

	@Override
	public void prepare() throws HgException {
		for (int i = 0; i < conditions.size(); i++) {
			// Both lists are cast to Statement2 here, so every non-null entry must extend it; null
			// conditions are skipped.
			Statement2 st = (Statement2) conditions.get(i);
			if (st != null) {
				st.prepare();
			}
		}

		for (int i = 0; i < thenBlocks.size(); i++) {
			Statement2 st = (Statement2) thenBlocks.get(i);
			if (st != null) {
				st.prepare();
			}
		}

		prepared = true;
	}

	@Override
	public ArrayList getChildren(SqlConnection conn) throws HgException {
		ArrayList children = new ArrayList();
		if (!prepared) {
			prepare();
		}
		for (int i = 0; i < conditions.size(); i++) {
			Condition condition = (Condition) conditions.get(i);
			if (condition != null) {
				// Only the first conditioned branch is labelled IF, e.g. three conditioned
				// branches plus a null give IF, ELSE IF, ELSE IF, ELSE.
				if (i == 0) {
					children.add(new Statement2(null, "<<IF>>"));
				} else {
					children.add(new Statement2(null, "<<ELSE IF>>"));
				}
				children.add(condition);
				children.add(new Statement2(null, "<<THEN>>"));
			} else {
				children.add(new Statement2(null, "<<ELSE>>"));
			}
			Session block = (Session) thenBlocks.get(i);
			children.addAll(block.getChildren(conn));
		}
		return children;
	}

	public String getSql() {
		return "IF";
	}

}
