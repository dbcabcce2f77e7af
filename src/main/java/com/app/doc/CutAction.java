/*
 * Toolbar action that copies the selection to the clipboard and then deletes it; the copy runs
 * first so the items are captured before removal.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class CutAction extends ToolbarAction{
	final DocTreePanel owner;
	CutAction(DocTreePanel owner,String name, ImageIcon icon,Object actionState){
		super(name, icon, actionState);
		this.owner=owner;
	}
	 public void actionPerformed(ActionEvent e) {
		 owner.copySelection();
		 owner.deleteSelected();
	 }
}
