/*
 * Toolbar action that adds the editor's current fragment to the panel's library and shows any
 * HgException in an error dialog instead of passing it on.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ToolbarAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class LibraryAddAction extends ToolbarAction {
    final LibraryPanel panel;

    LibraryAddAction(LibraryPanel panel,String name,ImageIcon icon,Object target) {
        super(name, icon, target);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt) {
        try {
            // The new item goes in at the selected list position, or at the end when nothing is
            // selected.
            panel.addElement();
        } catch(HgException e) {
            ErrorHandler.showError(e);
        }
    }
}
