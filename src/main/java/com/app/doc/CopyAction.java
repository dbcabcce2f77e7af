/*
 * Toolbar action that hands its event to the owning panel's copySelection, which puts the selected
 * tree items on the system clipboard.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class CopyAction extends ToolbarAction{
	final DocTreePanel owner;
	CopyAction(DocTreePanel owner,String name, ImageIcon icon,Object actionState){
		super(name, icon, actionState);
		this.owner=owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.copySelection();
	}
}
