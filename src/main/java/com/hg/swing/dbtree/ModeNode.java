/*
 * Tree node for one storage kind, labelled with the kind plus a suffix, that lists the kind's
 * schemas from the matching system view in name order as SchemaNode children, passing on the kind
 * as their type and the tree's level.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ModeNode extends DbNode{
	protected DbSession session2;
	protected String mode;
	protected int level;
	
	public ModeNode(String mode, int level, DbSession dbSess){
		super();
		this.mode = mode;
		name = mode + "模式";
		session2 = dbSess;
		this.level = level;
	}
	
	/**
	 * 取子结点
	 * @return 结果集
	 */
	public ArrayList getChildren() throws HgException{
		DbSession dbSess = session2;
		// For the kind "TXT" this reads sys.v_TXT_schema.
		RowSet rowSet = dbSess.query("select schema_name from sys.v_" + mode + "_schema " +
				"order by schema_name"); 
		ArrayList children = new ArrayList();
		DbTreeNode childNode = null;
		for (int i = 0; i < rowSet.size(); i++) {
			Row r = rowSet.get(i);
			SchemaNode schemaNode = new SchemaNode(r.getString("SCHEMA_NAME"), mode, level, dbSess);
			childNode = new DbTreeNode(schemaNode); 
			children.add(childNode);
		}

		return children;
	}
}
