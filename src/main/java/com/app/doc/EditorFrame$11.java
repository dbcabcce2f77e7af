package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

/**
 * Toolbar action that forwards a click straight to the editor's printDocument.
 */
final class EditorFrame$11 extends ToolbarAction {
    final DocBuilder editor;

    EditorFrame$11(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.printDocument();
    }

}
