/*
 * Row-level check constraint: when it is enabled, its condition is evaluated against the given
 * row, and a false result throws an error carrying the constraint name and the condition text.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.HgException;

/**
 * 检查约束
 */
public class CheckConstraint extends Constraint {
	public Condition condition;
	
	public CheckConstraint(String name, String condition, boolean enabled) {
		super(name, enabled);		
		this.condition = new Condition(null, condition); 
	}
	
	public void checkRow(SqlConnection aConnection, Row row) throws HgException {
		if (enabled) {
			condition.row = row;
			if (!condition.evaluate(aConnection)) {
				throw new HgException(com.hg.util.Messages.get("check.1", new String[]{name, condition.getSql()}));
			}
		}
	}
}
