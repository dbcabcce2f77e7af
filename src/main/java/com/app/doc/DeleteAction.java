/*
 * Toolbar action that hands its event to the owning panel's deleteSelected, which removes the
 * selected items from the current view's default document.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class DeleteAction extends ToolbarAction{
	final DocTreePanel owner;
	DeleteAction(DocTreePanel owner,String name, ImageIcon icon,Object actionState){
		super(name, icon, actionState);
		this.owner=owner;
	}
	 public void actionPerformed(ActionEvent e) {
		 owner.deleteSelected();
	 }
}
