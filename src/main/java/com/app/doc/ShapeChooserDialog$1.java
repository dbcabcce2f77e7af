package com.app.doc;

import com.sollatec.swing.ActionBase;

import java.awt.event.ActionEvent;

final class ShapeChooserDialog$1 extends ActionBase {
    final ShapeChooserDialog this$0;

    ShapeChooserDialog$1(ShapeChooserDialog dialog, Object source) {
        super(source);
        this.this$0 = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        // selectShape returns only after this handler finishes. result is set only if the editor
        // was confirmed.
        this.this$0.setVisible(false);
        ShapeEditorDialog editor = new ShapeEditorDialog(this.this$0.parent);
        editor.open(this.this$0.shapeName);
        if (editor.confirmed) {
            this.this$0.result = editor.getFormat();
        }

    }
}
