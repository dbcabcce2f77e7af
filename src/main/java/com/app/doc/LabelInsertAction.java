/*
 * A toolbar action that, when fired, asks its DataBinder to insert an element named by the menu
 * item's text.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import com.sollatec.swing.ToolbarAction;

final class LabelInsertAction extends ToolbarAction {
    final DataBinder toolBar;

    LabelInsertAction(DataBinder owner, String s, ImageIcon icon, Object object) {
        super(s, icon, object);
        toolBar = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        // The event source must be a JMenuItem, or the cast throws.
        toolBar.insertElement(((JMenuItem) evt.getSource()).getText());
    }
}
