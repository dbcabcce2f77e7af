/*
 * Toolbar action holding its DocBuilder; actionPerformed forwards every invocation to
 * showDataWizard without looking at the event.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

final class DataWizardAction extends ToolbarAction {
    final DocBuilder editor;

    DataWizardAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.showDataWizard();
    }

}
