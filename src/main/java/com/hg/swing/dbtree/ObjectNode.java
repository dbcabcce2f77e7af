/*
 * Leaf node for one table or view in a schema. It builds its qualified name from the schema's name
 * and its own name, and reads its columns from a system view chosen by its object type.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ObjectNode extends DbNode{
	public SchemaNode schema;
	private int objectType;
	public static final int VIEW = 0;
	public static final int TABLE = 1;
	
	public ObjectNode(DbSession dbSess, SchemaNode schema, int type, String name) {  
		super();
		this.name = name;
		this.schema = schema;
		objectType = type;
		
		session = dbSess;
		leaf = true;
	}
	
	public String getQualifiedName(){
		StringBuffer sb = new StringBuffer();
		// The schema is appended through its toString, which returns the schema name, so schema S
		// and table T give "S.T".
		sb.append(schema).append(".").append(name);
		return sb.toString();
	}
	
	public String getSqlName(){
		return getQualifiedName();
	}
	
	/**
	 * 取所有字段名
	 * @return 结果集
	 * @throws HgException
	 */
	public ArrayList getColumns2() throws HgException{
		DbSession dbSess = session;
		StringBuffer sb = new StringBuffer();
		RowSet rowSet = null;
		if(objectType == VIEW){
			sb.append("select column_name, data_type from sys.v_view_column where schema_name='").
				append(schema).append("' and view_name='").append(name).append("'");
			rowSet = dbSess.query(sb.toString());
		}else if(objectType == TABLE){
			// Table columns come from a view for each storage kind: a schema with dbType "JDBC"
			// reads sys.v_JDBC_table_column.
			sb.append("select column_name, data_type from sys.v_").append(schema.dbType).append("_table_column where schema_name='").
				append(schema).append("' and table_name='").append(name).append("'");
			rowSet = dbSess.query(sb.toString());	
		}
		ArrayList fields = new ArrayList();
		for (int i = 0; i < rowSet.size(); i++) {
			Row row = rowSet.get(i);
			// Each row becomes a Field of column name and type code, kept in the order the query
			// returns them.
			Field field = new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE"));
			fields.add(field);
		}
		return fields;
	}	
}
