/*
 * Base class of navigation tree nodes. It holds a label shown through toString, an optional owning
 * builder and a leaf flag. Subclasses override listChildren to build their children, usually
 * wrapped in LazyNode, and getFormula to give the drag expression. By default a node has no
 * children and a null formula.
 */
package com.hg.doc.tree2;

import com.sollatec.swing.DbSession;
import com.app.doc.DocBuilder;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 导航树的树节点
 */

public class TreeNode2 { 
	public String label = "";

	protected DocBuilder owner;
	protected DbSession swingComponent;
	protected boolean leaf = false;

	/**
	 * default constructor
	 */
	public TreeNode2() {}

	/**
	 * constructor
	 */
	public TreeNode2(DocBuilder owner, String label) {
		this.owner = owner;
		this.label = label;
	}
	
	
	/**
	 * constructor
	 */
	public TreeNode2(String label) {
		this.label = label;
	}

	/**
	 * 返回节点名称
	 */
	public String toString() {
		return label;
	}
	
	/**
	 * 列出所有子节点
	 * @throws HgException
	 */
	public ArrayList listChildren() throws HgException {
		return new ArrayList();
	}
	
	/**
	 * 是不是叶子节点
	 */
	public boolean isLeaf() {
		return leaf;
	}
	
	/**
	 * 返回表达式
	 */
	public String getFormula() {
		// A null formula makes the drag handler fall back to the label.
		return null;
	}
}
