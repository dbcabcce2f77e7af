/*
 * Node whose children are a list supplied by its creator; it returns the same list object, so
 * entries added after construction still appear.
 */
package com.hg.doc.tree2;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 列表节点
 */
public class ListNode extends TreeNode2 {
	private ArrayList children;
	
	/**
	 * constructor
	 */
	public ListNode(String desc, ArrayList v) {
		super(desc);
		children = v;
	}	
	
	/**
	 * list all child nodes
	 */
	public ArrayList listChildren() throws HgException {
		return children;
	}
}
