/*
 * Tree node for one schema of a storage kind. At LEVEL_ROOT it splits into a table group and a
 * view group; at any other level it lists the kind's tables directly as ObjectNode children.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

public class SchemaNode extends DbNode {
	public String dbType;
	/**
	 * LEVEL_TABLE (1) lists tables directly under the schema, LEVEL_ROOT (2) adds the table and
	 * view groups, and any other value behaves like LEVEL_TABLE.
	 */
	protected int level = LEVEL_ROOT;
	public static final int LEVEL_TABLE = 1;
	public static final int LEVEL_ROOT = 2;
	
	public SchemaNode(String schema, String dbType, int level, DbSession dbSess) { 
		super();
		
		name = schema;
		this.dbType = dbType;
		session = dbSess; 
		this.level = level;
	}
	
	/**
	 * 取子结点
	 * @return 结果集
	 */
	public ArrayList getChildren() throws HgException{
		if(level == LEVEL_ROOT){
			ArrayList children = new ArrayList();
			children.add(new DbTreeNode(new TableGroupNode(this, session)));
			children.add(new DbTreeNode(new ViewGroupNode(this, session)));
			return children;
		}
		DbSession dbSess = session; 
		RowSet rowSet = dbSess.query("select * from sys.v_" + dbType +
										"_table where schema_name='" + this + "' order by table_name"); 
		ArrayList children = new ArrayList();
		DbTreeNode childNode = null;
		for (int i = 0; i < rowSet.size(); i++) { 
			String name = rowSet.get(i).getString("TABLE_NAME"); 
			childNode = new DbTreeNode(new ObjectNode(dbSess, 
					this, ObjectNode.TABLE, name)); 
			children.add(childNode); 
		}
		
		return children;
	}
}
