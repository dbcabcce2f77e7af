package com.hg.sql;

import com.hg.util.HgException;

/**
 * DELETE语句的封装: DELETE [FROM] table [WHERE condition].
 */
public class DeleteStatement extends SqlStatement {

	// named as in UpdateStatement: tableName holds the schema part, schemaName the table
	private String tableName = "";
	private String schemaName = "";
	private String whereClause = "";

	public String getTableName() {
		return tableName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public DeleteStatement(Session session, String sqltext) {
		super(session, sqltext);
	}

	public void prepare() throws HgException {
		String sql = text.trim();
		// Matching is case-sensitive and needs a space after DELETE. Other text leaves every field
		// empty but is still marked prepared.
		if (sql.startsWith("DELETE ")) {
			sql = sql.substring(7).trim();
			if (sql.startsWith("FROM ")) {
				sql = sql.substring(5).trim();
			}
			int i = ArgSplitter.indexOf(sql, " WHERE ");
			// Needs text before WHERE. For "DELETE FROM S.T X WHERE A=1", whereClause is "A=1" and
			// the name is "S.T".
			if (i > 0) {
				whereClause = sql.substring(i + 7).trim();
				sql = sql.substring(0, i).trim();
			}
			if (sql.length() <= 0) {
				throw new HgException("表名无效");
			}
			// a trailing alias is dropped
			String name = ArgSplitter.split(sql)[0];
			tableName = ArgSplitter.schemaPart(name);
			schemaName = ArgSplitter.namePart(name);
		}
		prepared = true;
	}
}
