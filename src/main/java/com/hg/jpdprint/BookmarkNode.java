/*
 * Builds the Swing tree from BaseNode objects on demand: a node fetches its children from its
 * BaseNode the first time the tree asks for their count or for one of them.
 */
package com.hg.jpdprint;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Bookmark tree node whose children are read from its BaseNode when first asked for.
 */
public class BookmarkNode extends DefaultMutableTreeNode {

	private boolean loaded = false;

	public BookmarkNode(BaseNode node) {
		super(node, !node.leaf);
	}

	private void load() {
		if (!loaded) {
			// Set before adding, because DefaultMutableTreeNode.add() calls getChildCount(), which
			// would otherwise run load() again.
			loaded = true;
			BaseNode node = (BaseNode) getUserObject();
			if (!node.leaf) {
				ArrayList children = node.getChildren();
				for (int i = 0; i < children.size(); i++) {
					add((BookmarkNode) children.get(i));
				}
			}
		}
	}

	public boolean isLeaf() {
		return ((BaseNode) getUserObject()).leaf;
	}

	public int getChildCount() {
		load();
		return super.getChildCount();
	}

	public TreeNode getChildAt(int index) {
		load();
		return super.getChildAt(index);
	}
}
