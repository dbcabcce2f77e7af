/*
 * Keeps a copy of the editor's document so it can be restored later. Documents of up to 10 pages
 * are held in memory as a dom4j Document, and longer ones are saved to a uniquely named .xdoc file
 * under the root directory's tmp folder. openDocument loads whichever form was kept, and
 * deleteTempFile removes the file only when the memory form is absent.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.io.File;

import org.dom4j.Document;

class Snapshot {
    private Document document = null;
    private DragHandler host;
    private String tempPath = null;

    protected Snapshot() {

    }

    public void deleteTempFile() {
        if (document == null) {
            new File(tempPath).delete();
        }

    }

    public Snapshot(DragHandler host) {
        this.host = host;
        DocData doc;
        // The document is synced while holding the editor's lock.
        synchronized (host.editor) {
            doc = host.editor.syncDocument();
        }

        // small documents are kept in memory, larger ones go to a temp file
        if (host.editor.getPageCount() <= 10) {
            document = DocXml.toDocument(doc);
        } else {
            tempPath = new StringBuffer(String.valueOf(FileDialogs.getRootDir())).append("/tmp/").append(StringUtil.uniqueId()).
                    append(".xdoc").toString();
            try {
                DocXml.save(doc, tempPath);
            } catch (HgException e) {
                // If saving fails the error is shown and tempPath stays set, with no file behind
                // it.
                ErrorHandler.showError(e);
            }
        }

    }

    public void openDocument() {
        try {
            DocData doc;
            if (document != null)
                doc = DocXml.fromElement(document.getRootElement());
            else
                doc = DocXml.load(tempPath);

            // The restored document takes the name of the editor's default document before it is
            // installed.
            doc.name = host.editor.getDefaultDocument().name;
            host.editor.setDocument(doc);
            host.editor.requestFocus();

        } catch (HgException e) {
            ErrorHandler.showError(e);
        }
    }
}
