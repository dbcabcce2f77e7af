/*
 * Popup-menu action that copies the selected tree node through Swing's shared copy action, so the
 * tree's own transfer handler builds the clipboard content.
 */
package com.hg.doc.tree2;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.TransferHandler;

final class CopyAction extends ToolbarAction {
	final DocTree tree;

	CopyAction(DocTree t, String text, ImageIcon img, Object ro) {
		super(text, img, ro);
		this.tree = t;
	}

	public void actionPerformed(ActionEvent e) {
		// The shared copy action works on the event source, so a fresh event names the tree as
		// source; the incoming event comes from the menu item.
		TransferHandler.getCopyAction().actionPerformed(
				new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, (String) TransferHandler.getCopyAction().getValue(Action.NAME)));
	}
}
