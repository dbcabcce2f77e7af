package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

/**
 * Toolbar action that closes the editor's current tab (asking to save a modified document).
 */
final class CloseTabAction extends ToolbarAction {
    final DocBuilder editor;

    CloseTabAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        // Saving and closing are left to the editor; the event itself is not used.
        editor.closeActiveTab();
    }

}
