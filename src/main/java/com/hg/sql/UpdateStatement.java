/*
 * Splits an UPDATE statement's text into a table name, an owner name, a WHERE clause and a map
 * from column name to SqlExpression for each assignment. Until prepare runs, the getters return
 * null or an empty clause.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.HashMap;

/**
 * UPDATE语句的封装.
 */
public class UpdateStatement extends SqlStatement {
	
	private String tableName;
	private String ownerName;
	private HashMap assignments;
	private String whereClause = "";
	
	public String getTableName() {
		return tableName;
	}
	
	public String getOwnerName() {
		return ownerName;
	}

	public HashMap getAssignments() {
		return assignments;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public UpdateStatement(Session session, String sqltext) {
		super(session, sqltext);
	}
	
	public void prepare() throws HgException {
		String sql = text.trim();
		if (sql.startsWith("UPDATE ")) {
			sql = sql.substring(7).trim();
			if (sql.length() <= 0) {
				throw new HgException("表名无效");
			}
			// A position of 0 or -1 is rejected, so text with nothing before SET fails here.
			if (sql.indexOf(" SET ") <= 0) {
				throw new HgException("缺少SET表达式");
			}
			String tablename = sql.substring(0, sql.indexOf(" SET ")).trim();
			tableName = ArgSplitter.schemaPart(tablename);
			ownerName = ArgSplitter.namePart(tablename);
			sql = sql.substring(sql.indexOf(" SET ") + 5);
			int i = ArgSplitter.indexOf(sql, " WHERE ", false);
			if (i > 0) {
				whereClause = sql.substring(i + 6);
				sql = sql.substring(0, i);
			}
			// For "a=1, b=2" the items are "a=1" and " b=2", giving keys "a" and "b" with
			// expression texts "1" and "2"; an item lacking '=' makes substring(0, -1) throw.
			String[] args = ArgSplitter.split(sql, ',');
			assignments = new HashMap();
			for (i = 0; i < args.length; ++i) {
				SqlExpression expr = new SqlExpression(session, args[i].substring(args[i].indexOf("=") + 1));
				assignments.put(args[i].substring(0, args[i].indexOf("=")).trim(), expr);
			}
		}
		prepared = true;
	}
	
}
