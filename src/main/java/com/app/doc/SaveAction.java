/*
 * Toolbar action that calls saveDocument(false) on the editor; SaveAsAction calls the same method
 * but passes true instead.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

final class SaveAction extends ToolbarAction {
    final DocBuilder editor;

    SaveAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.saveDocument(false);
    }

}
