/*
 * Toolbar action that deletes the library items selected in the panel's list.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class LibraryDeleteAction extends ToolbarAction {
    final LibraryPanel panel;

    LibraryDeleteAction(LibraryPanel panel,String name,ImageIcon icon,Object target) {
        super(name, icon, target);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt) {
        // Passing false makes the panel ask for confirmation before it removes and saves.
        panel.deleteSelected(false);
    }
}
