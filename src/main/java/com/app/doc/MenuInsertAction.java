/*
 * A toolbar action that inserts, through its DataBinder, the element whose name is the text of the
 * menu item that fired it.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import com.sollatec.swing.ToolbarAction;

final class MenuInsertAction extends ToolbarAction {
    final DataBinder toolBar;

    MenuInsertAction(DataBinder owner, String s, ImageIcon icon, Object object) {
        super(s, icon, object);
        toolBar = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        // Any source other than a JMenuItem makes the cast fail.
        toolBar.insertElement(((JMenuItem) evt.getSource()).getText());
    }
}
