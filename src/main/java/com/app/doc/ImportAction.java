/*
 * Toolbar action that lets the user pick a library file and merges its contents into the panel's
 * current library, which the panel then saves.
 */
package com.app.doc;

import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class ImportAction extends ToolbarAction {
    final LibraryPanel panel;

    ImportAction(LibraryPanel panel,String name,ImageIcon icon,Object target) {
        super(name, icon, target);
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt) {
        // The dialog starts at the currently selected library path, and a null result skips the
        // merge.
        String libPath=FileDialogs.openFileDialog(panel.editor,ElementFactory.fileFilters(),panel.getSelectedPath());
        if (libPath!=null) {
            panel.mergeLibrary(libPath);
        }
    }
}
