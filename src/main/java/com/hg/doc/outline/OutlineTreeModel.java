package com.hg.doc.outline;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * 大纲树模型: the root is the document title, under it the outline nodes.
 */
public class OutlineTreeModel extends DefaultTreeModel {

	/**
	 * Wrapping the root builds the whole tree at once, including every node's children.
	 */
	public OutlineTreeModel(String title, ArrayList nodes) {
		super(new OutlineWrapper(new GroupNode(title, nodes)));
	}
}
