/*
 * Toolbar action that builds a new SendMailDialog for the editor on every invocation and calls
 * prepareAndShow, so no dialog instance is reused between clicks.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

final class SendMailAction extends ToolbarAction {
    final DocBuilder editor;

    SendMailAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        new SendMailDialog(editor).prepareAndShow();
    }

}
