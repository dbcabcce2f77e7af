/*
 * Editor element for a Note model. It is copied by cloning the model and shows the "path" icon
 * only while the note's path is empty.
 */
package com.app.doc;

import java.awt.event.MouseEvent;

public class PathItemEditor extends ResizableElement {

    public PathItemEditor(DocBuilder p, Note b) {
        super(p, b);
    }

    public PathItemEditor(DocBuilder p, DocData d) {
        this(p, new Note(d));
    }

    @Override
    protected ResizableElement createCopy() {
        return new PathItemEditor(app, (Note) model.clone());
    }

    @Override
    protected String getIconName() {
        String str = "path";
        if (((Note) model).path.length() > 0) {
            return null;
        }
        return str;
    }

    @Override
    protected void onDoubleClick(MouseEvent evt) {
        if (!isEditing()) {
            // Outside edit mode, a double click asks the DocBuilder to resolve the path. A null
            // result leaves the property as it is, and in either case the superclass handler is
            // skipped.
            String path = app.resolveShape(((Note) model).path);
            if (path != null) {
                setProperty("path", path);
                return;
            }
            return;
        }
        super.onDoubleClick(evt);
    }
}
