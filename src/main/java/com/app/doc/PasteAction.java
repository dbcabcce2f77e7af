/*
 * Toolbar action that hands its event to the owning panel's pasteFromClipboard, which merges
 * copied document or element data into the current document.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class PasteAction extends ToolbarAction{
	final DocTreePanel owner;
	PasteAction(DocTreePanel owner,String name, ImageIcon icon,Object actionState){
		super(name, icon, actionState);
		this.owner=owner;
	}
	 public void actionPerformed(ActionEvent e) {
		 owner.pasteFromClipboard();
	 }
}
