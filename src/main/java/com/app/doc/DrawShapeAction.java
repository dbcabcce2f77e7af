package com.app.doc;

import com.sollatec.swing.ActionBase;

import java.awt.event.ActionEvent;

/**
 * Opens the shape editor on the library dialog's shapeName in place of the dialog, and takes the
 * edited format as the dialog's result.
 */
final class DrawShapeAction extends ActionBase {
    final ShapeLib this$0;

    DrawShapeAction(ShapeLib dialog, Object source) {
        super(source);
        this.this$0 = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        // resolve returns only after this handler finishes. result is set only if the editor
        // was confirmed.
        this.this$0.setVisible(false);
        ShapeEditorDialog editor = new ShapeEditorDialog(this.this$0.parent);
        editor.open(this.this$0.shapeName);
        if (editor.confirmed) {
            this.this$0.result = editor.getFormat();
        }

    }
}
