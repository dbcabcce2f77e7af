/*
 * Popup-menu action that reloads the tree's selected node through DocTree.refresh, selecting the
 * first row when nothing is selected.
 */
package com.hg.doc.tree2;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class RefreshAction extends ToolbarAction {
	final DocTree tree;

	RefreshAction(DocTree t, String text, ImageIcon img, Object ro) {
		super(text, img, ro);
		this.tree = t;
	}

	public void actionPerformed(ActionEvent e) {
		tree.refresh();
	}
}
