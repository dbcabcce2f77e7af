/*
 * Holds the DocBuilder given at construction and forwards every action event to it, without
 * reading the event's source or command.
 */
package com.app.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.sollatec.swing.ToolbarAction;

/**
 * Toolbar action that starts the editor's screen capture (startScreenCapture).
 */
final class ScreenCaptureAction extends ToolbarAction {
    final DocBuilder editor;

    ScreenCaptureAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        editor.startScreenCapture();
    }

}
