/*
 * Repeats its own body of statements while the condition evaluates true, stopping early when the
 * body raises the exit exception; with a null condition it runs until that exit or another error.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

public class WhileStatement extends Session {
	public Condition condition;

	public WhileStatement(Session parent) {
		super(parent);
	}

	public void execute(SqlConnection connection) throws HgException {
		if(!prepared) {
			prepare();
		}
		
		acquireLock(connection);

		// The condition is evaluated again before every pass, so a false first result runs the
		// body zero times.
		while(condition==null||condition.evaluate(connection)) {
			try {
				super.execute(connection);
			} catch(HgException e) {
				// an EXIT inside the body ends the loop
				if(e.getMessage().equals("$SYS_SQL_EXIT$")) {
					break;
				} else {
					throw e;
				}
			}
		}
	}

	public void prepare() throws HgException {
		if(condition!=null) {
			condition.prepare();
		}
		
		prepared=true;
	}

	public ArrayList getChildren(SqlConnection connection) throws HgException {
		ArrayList l=new ArrayList();
		
		if(!prepared) {
			prepare();
		}
		
		// The condition is always child 1, even when null, so body statements get path indices
		// starting at 2 in findPath and resolvePath.
		l.add(condition);
		l.addAll(this.statements);
		
		return l;
	}

	public String getSql() {
		// Returns only the loop header; the body statements are not included.
		return new StringBuffer("WHILE ").append(condition.getSql()).toString();
	}
}
