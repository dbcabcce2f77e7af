/*
 * Swing panel that shows a document's heading outline in a scrollable tree under a fixed toolbar.
 * showDocument stores the document and copies its section list. It then replaces the tree model
 * with one built from the document's title and outline, and expands every row.
 */
package com.hg.doc.outline;

import com.app.doc.DocData;
import com.app.doc.OutlineNode;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;

/**
 * 主文档的大纲视图
 */
public class OutlinePanel extends JPanel {  
	public JTree tree;
	public JToolBar toolBar = new JToolBar("大纲");
	
	public DocData document;
	/** The document's paragraphs the outline was built from; later edits rebuild the document's. */
	public ArrayList sections = new ArrayList();
	
	/**
	 * constructor
	 */
	public OutlinePanel() {
		super(new BorderLayout());
		
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setLayout(new BorderLayout());
		add(toolBar, BorderLayout.NORTH);
		
		// Starts with an empty model, so the tree exists before any document is loaded.
		tree = new JTree(new OutlineTreeModel("",new ArrayList()));
		JScrollPane treePane = new JScrollPane(tree);
		add(treePane, BorderLayout.CENTER);
	}
	
	/**
	 * load document
	 */
	public void showDocument(DocData doc) {
		this.document = doc;
		sections = new ArrayList(doc.sections);
		tree.setModel(
			new OutlineTreeModel(document.getTitle(), OutlineNode.buildOutline(document))
		);
		// getRowCount grows as rows expand, and it is re-read on each pass, so nested headings
		// revealed by earlier expansions are expanded as well.
		for(int i = 0; i < this.tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}
	
	/**
	 * 大纲树是否含有节点
	 */
	public boolean hasNodes() {
		// The root counts as one row, so more than one row means at least one heading is shown.
		if (tree.getRowCount() > 1) {
			return true;
		}
		
		return false;
	}
}
