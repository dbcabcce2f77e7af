/*
 * Toolbar action that passes its event on to showInnerParamMenu, which needs the event's source
 * component to place the built-in parameter popup beneath it.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class ImportInnerParamAction extends ToolbarAction{
	final DocTreePanel owner;
	ImportInnerParamAction(DocTreePanel owner,String name, ImageIcon icon, Object actionState){
		super(name, icon, actionState);
		this.owner=owner;
	}
	 public void actionPerformed(ActionEvent e) {
		 owner.showInnerParamMenu(e);
	 }	
}
