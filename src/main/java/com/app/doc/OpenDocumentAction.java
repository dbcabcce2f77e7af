/*
 * Toolbar action that calls the editor's openFileDialog with false on each invocation; the event
 * itself is never inspected.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

final class OpenDocumentAction extends ToolbarAction {
    final DocBuilder editor;

    OpenDocumentAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.openFileDialog(false);
    }

}
