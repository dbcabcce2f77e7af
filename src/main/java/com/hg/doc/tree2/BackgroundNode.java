/*
 * Lists the background page's fields as this branch's children by handing the current view's
 * backPage to a FieldNode and returning that node's children.
 */
package com.hg.doc.tree2;

import com.app.doc.DocBuilder;
import com.hg.util.HgException;

import java.util.ArrayList;

public class BackgroundNode extends TreeNode2 {
	
	public BackgroundNode(DocBuilder parent) {
		super(parent, "背景");
	}

	@Override
	public ArrayList listChildren() throws HgException {
		return new FieldNode(owner, owner.getCurrentView().backPage).listChildren();
	}

}
