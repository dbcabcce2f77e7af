/*
 * Base node of the database tree that holds a display name, a session and a leaf flag and returns
 * no children; subclasses override getChildren to supply the DbTreeNode children that
 * DbTreeNode.loadChildren adds.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 树结点.
 *
 */
public class DbNode { 
	public String name = "";
	protected DbSession session;
	protected boolean leaf = false;

	public DbNode() {
	}
	
	public DbNode(DbSession session2) {
		this(session2, "", false);
	}

	public DbNode(DbSession session2, String name, boolean leaf) {
		session = session2;
		this.name = name;
		this.leaf = leaf;
	}
	
	public String toString(){
		return name;
	}
	
	public ArrayList getChildren() throws HgException{
		return new ArrayList();
	}
	
	public boolean isLeaf(){
		return leaf;
	}
}
