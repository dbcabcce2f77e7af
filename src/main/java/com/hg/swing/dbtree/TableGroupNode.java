/*
 * Group node under a LEVEL_ROOT schema that lists the schema's tables, in name order, from the
 * table view for its storage kind, as TABLE ObjectNode children that share its session.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

public class TableGroupNode extends DbNode{
	
	public SchemaNode schema;

	public TableGroupNode(SchemaNode schema, DbSession dbSess) { 
		super();
		name = "表";
		
		this.schema = schema;
		session = dbSess;
	}
	
	/**
	 * 取子结点
	 * @return 结果集
	 */
	public ArrayList getChildren() throws HgException{ 
		DbSession dbSess = session; 
		// Schema S of kind "RAM" queries sys.v_RAM_table where schema_name='S'.
		RowSet rowSet = dbSess.query("select * from sys.v_" + schema.dbType +
										"_table where schema_name='" + schema + "' order by table_name"); 
		ArrayList children = new ArrayList();
		DbTreeNode childNode = null;
		for (int i = 0; i < rowSet.size(); i++) { 
			String name = rowSet.get(i).getString("TABLE_NAME"); 
			childNode = new DbTreeNode(new ObjectNode(dbSess, 
					schema, ObjectNode.TABLE, name)); 
			children.add(childNode); 
		}
		
		return children;
	}
	
}
