/*
 * Tree node that wraps a TreeNode2 and builds its children only when asked. A non-leaf starts with
 * one empty placeholder child, so JTree draws an expand handle before anything is loaded.
 * ensureLoaded replaces the placeholder with the real children the first time, and reload rebuilds
 * them on every call.
 */
package com.hg.doc.tree2;

import com.hg.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class LazyNode extends DefaultMutableTreeNode {

	private boolean loaded = false;
	
	public LazyNode(TreeNode2 nodeObject) {
		super(nodeObject);
		if(!nodeObject.isLeaf())
			add(new DefaultMutableTreeNode());
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * load node if not loaded
	 * 
	 * @throws HgException
	 */
	public void ensureLoaded() throws HgException {
		if(!loaded) {
			reload();
			loaded = true;
		}
	}

	public void reload() throws HgException {
		TreeNode2 np = (TreeNode2) getUserObject();
		// Clearing first drops the placeholder and any stale children; if listChildren then
		// throws, the node is left with no children and loaded stays false.
		removeAllChildren();
		
		ArrayList data = np.listChildren();
		for(int i = 0; i < data.size(); i++)
			add((MutableTreeNode) data.get(i));
	}

}
