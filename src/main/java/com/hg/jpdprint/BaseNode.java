package com.hg.jpdprint;

import java.util.ArrayList;

/**
 * User object of a bookmark tree node: its label, whether it is a leaf, and its children.
 */
public abstract class BaseNode {

	public String name;
	public String title;
	public boolean leaf = false;

	/** Child nodes as BookmarkNode objects */
	public abstract ArrayList getChildren();

	/**
	 * Label shown in the tree: the name, else the title, else an empty string.
	 */
	public String toString() {
		return name != null ? name : (title != null ? title : "");
	}
}
