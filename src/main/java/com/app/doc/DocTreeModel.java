package com.app.doc;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Model of DocTree: the document as root, with its three sections ("params", "dbconns",
 * "rowsets") as DocNode children whose items are loaded when the section opens.
 */
public class DocTreeModel extends DefaultTreeModel {
	public DocNode paramsNode;
	public DocNode connsNode;
	public DocNode rowsetsNode;

	public DocTreeModel() {
		// An unnamed empty root until populate() is called.
		super(new DefaultMutableTreeNode());
	}

	/**
	 * Replaces the whole tree by the sections of doc.
	 */
	public void populate(DocBuilder editor, DocData doc) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(doc.name);
		paramsNode = new DocNode(editor, doc, "params");
		connsNode = new DocNode(editor, doc, "dbconns");
		rowsetsNode = new DocNode(editor, doc, "rowsets");
		root.add(paramsNode);
		root.add(connsNode);
		root.add(rowsetsNode);
		// setRoot replaces the whole tree and notifies listeners once, after all three sections
		// are in place.
		setRoot(root);
	}
}
