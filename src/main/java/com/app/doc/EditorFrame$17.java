package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

/**
 * Toolbar action that forwards a click to the editor's showAboutDialog method.
 */
final class EditorFrame$17 extends ToolbarAction {
    final DocBuilder editor;

    EditorFrame$17(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.showAboutDialog();
    }

}
