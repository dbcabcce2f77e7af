/*
 * Enforces uniqueness by building an equality condition over the key columns from the row's values
 * and querying the table; any matching row throws. isChanged reports whether an update altered any
 * key column value.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.HgException;

/**
 * 唯一约束
 */
public class UniqueConstraint extends Constraint {
	public SqlDataset table;
	
	/** 唯一列 */
	public String [] keyColumns;
	
	public UniqueConstraint(String name, String [] keyColumns, boolean enabled) {
		super(name, enabled);		
		this.keyColumns = keyColumns;
	}

	public void checkRow(SqlConnection connection, Row row) throws HgException {
		if (enabled) {
			StringBuffer sb = new StringBuffer();
			for (int i=0;i<keyColumns.length;i++) {
				if (i>0) {
					sb.append(" AND ");
				}
				String value = row.getString(keyColumns[i]);
				sb.append(keyColumns[i]+"="+ArgSplitter.toSqlLiteral(value));
			}
			
			// For keys A and B, the condition reads A=<literal> AND B=<literal>, with each literal
			// from toSqlLiteral. Any returned row counts as a duplicate.
			if (table.selectWhere(connection, "", new Condition(null, sb.toString())).size()>0) {
				throw new HgException("违反唯一约束"+name+":"+com.hg.util.StringUtil.join(keyColumns, ","));
			}
		}
	}
	
	public boolean isChanged(Row oldRow, Row newRow) {
		for (int i=0;i<keyColumns.length;i++) {
			// Values are compared as strings, and the old row's value is the receiver of equals.
			if (!oldRow.getString(keyColumns[i]).equals(newRow.getString(keyColumns[i])))
				return true;
		}
		return false;
	}
}
