/*
 * Tree node for one row of cells. Each cell becomes a child: a nested table becomes a TableNode
 * branch, and anything else becomes a FieldNode around a ResizableElement built from the cell's
 * inner element.
 */
package com.hg.doc.tree2;

import com.app.doc.Cell;
import com.app.doc.DocBuilder;
import com.app.doc.ResizableElement;
import com.hg.util.HgException;

import java.util.ArrayList;

public class LineNode extends TreeNode2 {

	public Cell[] items;
	
	public LineNode(DocBuilder parent, int index, Cell[] items) {
		// The label shows the one-based row number, so index 0 appears as 第1行.
		super(parent, new StringBuffer("第").append(index + 1).append("行").toString());
		this.items = items;
	}

	@Override
	public ArrayList listChildren() throws HgException {
		ArrayList nodes = new ArrayList();
		for(int i = 0; i < items.length; i++) {
			// An inner element that is itself a Cell marks a nested table, and that decides which
			// node kind is built.
			if(items[i].getInnerElement() instanceof Cell) {
				nodes.add(new LazyNode(new TableNode(owner, items[i])));
			}
			else {
				nodes.add(new LazyNode(new FieldNode(owner, new ResizableElement(owner, items[i].getInnerElement()))));
			}
		}
		return nodes;
	}

}
