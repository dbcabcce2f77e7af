/*
 * File chooser preview that renders a thumbnail of the selected file when its detected format
 * counts as a document format; otherwise, or when loading or rendering throws, showImage(null)
 * clears the preview.
 */
package com.app.doc;

import javax.swing.JFileChooser;

import com.sollatec.swing.FilePreview;

final class DocFilePreview extends FilePreview {
    final DocBuilder editor;

    DocFilePreview(DocBuilder editor, JFileChooser chooser) {
        super(chooser);
        this.editor = editor;
    }

    public void run() {
        String path = this.chooser.getSelectedFile().getPath();
        if (ElementFactory.isDocFormat(ElementFactory.detectFormat(path))) {
            try {
                showImage(ElementFactory.renderThumbnail(ElementFactory.loadDocument(path)));
                return;
            } catch (Exception e) {
                // falls through and clears the preview
            }
        }
        showImage(null);
    }

}
