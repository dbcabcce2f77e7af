/*
 * Toolbar action bound to a DocBuilder; each actionPerformed call forwards to the editor's
 * showAboutDialog and ignores the event itself.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

final class AboutAction extends ToolbarAction {
    final DocBuilder editor;

    AboutAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.showAboutDialog();
    }

}
