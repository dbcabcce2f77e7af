/*
 * Toolbar action that replaces the selected library item with the editor's current fragment and
 * shows any HgException in an error dialog.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ToolbarAction;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class ReplaceAction extends ToolbarAction {
    final LibraryPanel panel;

    ReplaceAction(LibraryPanel panel,String name,ImageIcon icon,Object target) {
        super(name, icon, target);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt) {
        try {
            // The panel itself shows a message when nothing is selected and asks the user to
            // confirm before replacing.
            panel.replaceElement();
        } catch (HgException e) {
            ErrorHandler.showError(e);
        }
    }
}
