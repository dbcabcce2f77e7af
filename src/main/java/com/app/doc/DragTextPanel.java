/*
 * A UrlFileChooser whose URL text field gets a text popup menu and drag support and is handed out
 * through getTextField.
 */
package com.app.doc;

import com.hg.jpdprint.UrlFileChooser;
import com.sollatec.swing.Icons;
import com.sollatec.swing.TextPopupMenu;

import javax.swing.JTextField;

public class DragTextPanel extends UrlFileChooser {

	public DragTextPanel() {
		TextPopupMenu.install(urlField);
		urlField.setDragEnabled(true);
		Icons.setFixedSize(this);
	}

	public JTextField getTextField() {
		return urlField;
	}
}
