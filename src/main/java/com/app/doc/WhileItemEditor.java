/*
 * Editor element wrapping a TableCellElement, built from that model or from a DocData, copied by
 * cloning the model and shown with the "while" icon.
 */
package com.app.doc;

public class WhileItemEditor extends ResizableElement {

    public WhileItemEditor(DocBuilder p, TableCellElement b) {
        super(p, b);
    }

    public WhileItemEditor(DocBuilder p, DocData d) {
        this(p, new TableCellElement(d));
    }

    @Override
    protected ResizableElement createCopy() {
        return new WhileItemEditor(app, (TableCellElement) model.clone());
    }

    @Override
    protected String getIconName() {
        return "while";
    }
}
