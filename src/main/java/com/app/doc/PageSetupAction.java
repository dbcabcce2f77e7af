package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

/**
 * Toolbar action that opens the page setup of the current document.
 */
final class PageSetupAction extends ToolbarAction {
    final DocBuilder editor;

    PageSetupAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    /**
     * Each click calls showPageSetup on the editor given at construction; the action holds nothing
     * else.
     */
    public void actionPerformed(ActionEvent event) {
        editor.showPageSetup();
    }

}
