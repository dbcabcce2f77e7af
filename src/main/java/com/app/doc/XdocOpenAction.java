/*
 * Toolbar input whose activation opens an XdocEditorFrame on the current value and, only if the
 * frame was confirmed, replaces the value with the frame's XML.
 */
package com.app.doc;

import com.sollatec.swing.InputToolBar;
import com.sollatec.swing.Resource;

public class XdocOpenAction extends InputToolBar {
    private DocBuilder host;

    public XdocOpenAction(DocBuilder f) {
        host = f;
        setIcon(Resource.getIcon("xdoc"));
    }

    protected void onActivate() {
        String h = getValue();
        XdocEditorFrame dialog = new XdocEditorFrame(host);
        dialog.open(h);
        if (dialog.confirmed) {
            setValue(dialog.getXml());
        }
    }
}
