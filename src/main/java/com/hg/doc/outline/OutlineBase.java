package com.hg.doc.outline;

import java.util.ArrayList;

/**
 * 大纲树节点的内容
 */
public abstract class OutlineBase {
	/**
	 * The text the tree shows; toString returns it.
	 */
	public String label = "";
	/**
	 * Read by OutlineWrapper.isLeaf in place of the child count.
	 */
	protected boolean leaf = false;

	/**
	 * list child nodes, each an OutlineWrapper
	 */
	public abstract ArrayList listChildren();

	public String toString() {
		return label;
	}
}
