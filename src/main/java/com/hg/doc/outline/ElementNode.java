/*
 * Wraps one document outline heading as a tree node labelled with its trimmed heading text, and
 * lists each child heading as a further ElementNode wrapped for the tree.
 */
package com.hg.doc.outline;

import com.app.doc.OutlineNode;

import java.util.ArrayList;

public class ElementNode extends OutlineBase {
	public OutlineNode element;
	
	public ElementNode(OutlineNode node) {
		this.element = node;
		this.label = element.heading.toString().trim();
		// A heading with no children is marked as a leaf, so the tree shows no expand handle for
		// it.
		leaf = element.children.size() == 0;
	}
	
	/**
	 * list outline child nodes
	 */
	public ArrayList listChildren() {
		ArrayList v = new ArrayList();
		for(int i = 0; i < element.children.size(); i++) {
			ElementNode subItem = new ElementNode((OutlineNode)element.children.get(i));
			v.add(new OutlineWrapper(subItem));
		}
		
		return v;
	}
}
