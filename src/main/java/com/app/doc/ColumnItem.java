/*
 * Wraps a FrameElement as a resizable column item. A copy clones the model and keeps the same
 * builder, and its icon name is "column".
 */
package com.app.doc;

public class ColumnItem extends ResizableElement {
    public ColumnItem(DocBuilder frame, FrameElement fe) {
        super(frame, fe);
    }

    public ColumnItem(DocBuilder frame, DocData model) {
        this(frame, new FrameElement(model));
    }

    protected ResizableElement createCopy() {
        return new ColumnItem(app, (FrameElement) model.clone());
    }

    protected String getIconName() {
        return "column";
    }
}
