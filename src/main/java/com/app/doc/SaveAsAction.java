/*
 * Toolbar action that calls saveDocument(true) on the editor, its only difference from SaveAction,
 * which passes false.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

final class SaveAsAction extends ToolbarAction {
    final DocBuilder editor;

    SaveAsAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.saveDocument(true);
    }

}
