/*
 * Toolbar action that hands its event to the owning panel's editNode, which passes the selected
 * item to its parent section's applyEdit.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class EditAction extends ToolbarAction{
	final DocTreePanel owner;
	EditAction(DocTreePanel owner,String name, ImageIcon icon,Object actionState){
		super(name, icon, actionState);
		this.owner=owner;
	}
	 public void actionPerformed(ActionEvent e) {
		 owner.editNode();		
	 }
}
