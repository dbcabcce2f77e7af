/*
 * Root of the database tree under a fixed label, whose children are one ModeNode per storage kind
 * plus a SYS schema node, each given the same mode number and session.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.util.HgException;

import java.util.ArrayList;

public class DbRootNode extends DbNode{

	private int mode;
	
	public DbRootNode(int mode, DbSession dbSess){
		super();
		session = dbSess;
		name = "HGSQL";
		this.mode = mode;
		// Because leaf is true, the DbTreeNode wrapping this node gets no placeholder child, so
		// DbTreeModel loads its children directly instead of waiting for an expansion.
		leaf = true;
	}
	
	/**
	 * 取子结点
	 * @return 结果集
	 */
	public ArrayList getChildren() throws HgException{
		ArrayList children = new ArrayList();
		children.add(new DbTreeNode(new ModeNode("BIN", mode, session)));
		children.add(new DbTreeNode(new ModeNode("EXCEL", mode, session)));
		children.add(new DbTreeNode(new ModeNode("HTML", mode, session)));
		children.add(new DbTreeNode(new ModeNode("JDBC", mode, session)));
		children.add(new DbTreeNode(new ModeNode("RAM", mode, session)));
		children.add(new DbTreeNode(new ModeNode("TXT", mode, session)));
		children.add(new DbTreeNode(new ModeNode("XML", mode, session)));
		children.add(new DbTreeNode(new SchemaNode("SYS", "SYS", mode, session)));
		
		return children;
	}
}
