/*
 * Group node under a LEVEL_ROOT schema that lists the schema's views from sys.v_view, in name
 * order, as VIEW ObjectNode children; unlike tables, views are read from one view whatever the
 * storage kind.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ViewGroupNode extends DbNode{
	
	public SchemaNode schema;

	public ViewGroupNode(SchemaNode schema, DbSession dbSess) { 
		super();
		name = "视图";
		
		this.schema = schema;
		session = dbSess;
	}
	
	/**
	 * 取子结点
	 * @return 结果集
	 */
	public ArrayList getChildren() throws HgException{
		DbSession dbSess = session;
		RowSet rowSet = dbSess.query("select view_name, sql_str from sys.v_view where schema_name='" + schema + "' order by view_name");
		ArrayList children = new ArrayList();
		DbTreeNode childNode = null;
		for (int i = 0; i < rowSet.size(); i++) { 
			// Each child is a leaf ObjectNode, so views show no expander.
			String name = rowSet.get(i).getString("VIEW_NAME"); 
			childNode = new DbTreeNode(new ObjectNode(dbSess, 
					schema, ObjectNode.VIEW, name)); 
			children.add(childNode);  			
		}
		
		return children;
	}
	
}
