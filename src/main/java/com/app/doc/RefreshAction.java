/*
 * Toolbar action that runs the owning panel's editSelected, which reloads the children of the
 * selected section node rather than opening an editor.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class RefreshAction extends ToolbarAction{
	final DocTreePanel owner;
	RefreshAction(DocTreePanel owner,String name, ImageIcon icon,Object actionState){
		super(name, icon, actionState);
		this.owner=owner;
	}
	 public void actionPerformed(ActionEvent e) {
		 owner.editSelected();
	 }
}
