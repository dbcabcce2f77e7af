/*
 * Drag source for the navigation tree. Each selected node becomes a text value chosen by the
 * owner's mode: its label, an option key, or its formula, falling back to its label when there is
 * no formula. The values are offered both as a string array for the tree flavor and as
 * newline-joined plain text.
 */
package com.hg.doc.tree2;

import com.app.doc.DataFlavors;
import com.sollatec.swing.ListTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * 处理导航树的拖拽操作
 */
class NodeTransferHandler extends TransferHandler {
	private NavigatorPanel navigator;
	
	/**
	 * constructor
	 */
	public NodeTransferHandler(NavigatorPanel o) {
		navigator = o;
	}
	
	/**
	 * Create a Transferable to use as the source for a data transfer.
	 */
	protected Transferable createTransferable(JComponent c) {
		DocTree tree = (DocTree)c;
		TreePath[] path = tree.getSelectionPaths();
		// With no selection there is nothing to transfer.
		if (path == null) return null;
				
		String tag = navigator.selectedType();		
		String[] v = new String[path.length];
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < path.length; i = i+1) {
			TreeNode2 node = (TreeNode2)((LazyNode)path[i].getLastPathComponent()).getUserObject();
			
			if (tree.owner.isNameType()) v[i] = node.toString();
			else if (tree.owner.isInputType()) {
				if (node instanceof OptionNode) v[i] = ((OptionNode)node).option.key;
				else v[i] = node.toString();
			}
			else {
				v[i] = node.getFormula();
				if (v[i] == null) v[i] = node.toString();
			}
			
			if (i > 0) buf.append("\n"); //$NON-NLS-1$
			buf.append(v[i]);
			
			// The type prefix is applied only to the array entries, after the plain-text copy is
			// built, and is skipped for the txt and name tags; an OptionNode dragged with tag
			// input gets pinput instead, for example pinput:key.
			if (!tag.equals("txt") && !tag.equals("name")) v[i] = (node instanceof OptionNode && tag.equals("input") ? "pinput" : tag) + ":" + v[i]; //$NON-NLS-1$ //$NON-NLS-2$
		}		
		return new ListTransferable(new Object[] {v, buf.toString()}, new DataFlavor[] {DataFlavors.varTreeFlavor, DataFlavor.stringFlavor});		
	}

	/**
	 * list allowable action
	 */
	public int getSourceActions(JComponent c) {
		// Both copy and move are offered, so the drop target decides which applies.
		return COPY_OR_MOVE;
	}
}
