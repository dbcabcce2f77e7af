/*
 * View-type object node whose columns are read from JDBC database metadata for its schema and name
 * rather than from system views, each becoming a Field of column name and SQL type code.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.data.Field;
import com.hg.util.HgException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class JdbcColumnNode extends ObjectNode {

	public JdbcColumnNode(DbSession session, SchemaNode schema, String name) {
		super(session, schema, ObjectNode.VIEW, name);
	}
	
	public ArrayList getColumns2() throws HgException {
		ArrayList fieldList = new ArrayList();
		ResultSet rs = null;
		try {
			rs = session.getConnection().getMetaData().getColumns(null, schema.name, name, null);
			while(rs.next()){
				Field field = new Field(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
				fieldList.add(field);
			}
		} catch (SQLException e) {
			// SQL errors are rethrown as HgException with the same message, and the finally block
			// closes the result set in either case.
			throw new HgException(e.getMessage());
		} finally{
			try {
				if(rs != null) rs.close();
			} catch (Exception e) {}
		}
		
		return fieldList;
	}
}
