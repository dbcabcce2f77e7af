/*
 * Action that reloads the owning text panel's editor from its current item, replacing any unsaved
 * text.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import com.sollatec.swing.ActionBase;

final class ReloadAction extends ActionBase{
	final TextEditPanel owner;
	ReloadAction(TextEditPanel owner,Object actionState){
		super(actionState);
		this.owner=owner;
	}
	 public void actionPerformed(ActionEvent e) {
		 owner.load(owner.item);
	 }
}
