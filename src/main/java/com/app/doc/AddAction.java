/*
 * Toolbar action that hands its event to the owning panel's addItem, which saves and reloads the
 * section nodes on the selected path.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class AddAction extends ToolbarAction{
	final DocTreePanel owner;
	AddAction(DocTreePanel owner,String name, ImageIcon icon,Object actionState){
		super(name, icon, actionState);
		this.owner=owner;
	}
	 public void actionPerformed(ActionEvent e) {
		 owner.addItem();
	 }
}
