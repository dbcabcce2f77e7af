package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

/**
 * Toolbar action that starts the editor's screen capture (showAbout).
 */
final class EditorFrame$15 extends ToolbarAction {
    final DocBuilder editor;

    EditorFrame$15(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.showAbout();
    }

}
