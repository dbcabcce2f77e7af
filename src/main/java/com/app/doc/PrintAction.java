/*
 * Toolbar action that forwards each invocation to the editor's printDocument, ignoring the event
 * and keeping no state beyond the editor.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

final class PrintAction extends ToolbarAction {
    final DocBuilder editor;

    PrintAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.printDocument();
    }

}
