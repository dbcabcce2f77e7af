/*
 * Root of the outline tree: it is labelled with the given root string, or the default outline
 * label when that string is empty, and it turns each top-level heading into a wrapped ElementNode
 * child.
 */
package com.hg.doc.outline;

import com.app.doc.OutlineNode;

import java.util.ArrayList;

/**
 * 大纲根节点
 */
public class GroupNode extends OutlineBase {
	public ArrayList elements;
	
	public GroupNode(String rootStr, ArrayList v) {
		label = rootStr.length() > 0 ? rootStr : "大纲";
		this.elements = v;
	}
	
	/**
	 * list child nodes
	 */
	public ArrayList listChildren() {
		ArrayList v = new ArrayList();
		for(int i = 0; i < elements.size(); i = i+1) {
			ElementNode entry = new ElementNode((OutlineNode)elements.get(i));
			v.add(new OutlineWrapper(entry));
		}
		
		return v;
	}
}
