/*
 * Foreground node of the current view: its children are exactly those a FieldNode for the view's
 * front page lists, rebuilt on each call.
 */
package com.hg.doc.tree2;

import com.app.doc.DocBuilder;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 当前视图的前景元素
 */
public class ForegroundNode extends TreeNode2 {

	/**
	 * constructor
	 */
	public ForegroundNode(DocBuilder owner) {
		super(owner, "前景");
	}
	
    /**
     * list child node
     */
    public ArrayList listChildren() throws HgException {
    	return (new FieldNode(owner, owner.getCurrentView().frontPage)).listChildren();
    }
}
