/*
 * Toolbar action that lets the user pick one or more files, offered through jar and zip extension
 * filters, and hands each path to Reflect.loadLibrary.
 */
package com.app.doc;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ExtensionFileFilter;
import com.sollatec.swing.ToolbarAction;
import com.hg.util.Reflect;

final class LoadLibraryAction extends ToolbarAction {
    final DocBuilder editor;

    LoadLibraryAction(DocBuilder editor, String name, ImageIcon icon, Object value) {
        super(name, icon, value);
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = new JFileChooser();
        ExtensionFileFilter jarFilter = new ExtensionFileFilter("jar", "jar\u7a0b\u5e8f\u5305");
        chooser.addChoosableFileFilter(jarFilter);
        chooser.addChoosableFileFilter(new ExtensionFileFilter(
                "zip", "zip\u7a0b\u5e8f\u5305"));
        // The jar filter is preselected; the zip filter stays in the chooser's filter list.
        chooser.setFileFilter(jarFilter);
        chooser.setDialogTitle("\u6253\u5f00");

        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(editor) == JFileChooser.APPROVE_OPTION) {
            File selectedFiles[] = chooser.getSelectedFiles();
            // Each file is loaded on its own, so an exception from one is reported through
            // ErrorHandler and the loop goes on with the rest.
            for (int i = 0; i < selectedFiles.length; i++) {
                try {
                    Reflect.loadLibrary(selectedFiles[i].
                                         getPath());
                } catch (Exception e) {
                    ErrorHandler.showError(e);
                }
            }
            // The completion message appears once after the loop, even when some files failed;
            // cancelling the chooser skips both loading and this message.
            JOptionPane.showMessageDialog(null, "\u52a0\u8f7d\u5b8c\u6210");
        }
    }

}
