package com.hg.doc.outline;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Tree node of the outline; its user object is the OutlineBase it wraps, and its children are
 * built from that object's listChildren.
 */
public class OutlineWrapper extends DefaultMutableTreeNode {

	public OutlineWrapper(OutlineBase node) {
		super(node);
		// The outline is small and shown fully expanded, so the whole subtree is built at once.
		ArrayList children = node.listChildren();
		for (int i = 0; i < children.size(); i++)
			add((MutableTreeNode) children.get(i));
	}

	/**
	 * Taken from the leaf flag, not the child count, so a childless non-leaf shows as a folder.
	 */
	public boolean isLeaf() {
		return ((OutlineBase) getUserObject()).leaf;
	}
}
