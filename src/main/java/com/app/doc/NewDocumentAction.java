/*
 * Toolbar action holding its DocBuilder; actionPerformed calls createInitialDocument on the editor
 * for each invocation, ignoring the event.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

final class NewDocumentAction extends ToolbarAction {
    final DocBuilder editor;

    NewDocumentAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.createInitialDocument();
    }

}
