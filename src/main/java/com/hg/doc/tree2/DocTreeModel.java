/*
 * Navigation tree model rooted at a lazy data-import node whose children are loaded once, at
 * construction; a load failure is ignored, so the model is still created.
 */
package com.hg.doc.tree2;

import com.app.doc.DocBuilder;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

/**
 * 导航树模型 
 */
public class DocTreeModel extends DefaultTreeModel {
	/**
	 * constructor
	 */
	public DocTreeModel(DocBuilder owner) {
		super(new LazyNode(new DataImportNode(owner)));
		
		LazyNode root = (LazyNode)getRoot();
        try {
        	root.reload();        	
		}
		catch(HgException ex) {}
	}
}
