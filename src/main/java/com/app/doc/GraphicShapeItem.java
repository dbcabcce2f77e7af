/*
 * A resizable element backed by a ShapePicture. It returns the gshape icon only when refName is
 * empty, and returns no icon name otherwise.
 */
package com.app.doc;

public class GraphicShapeItem extends ResizableElement {

	public GraphicShapeItem(DocBuilder frame, ShapePicture model) {
		super(frame, model);
	}

	public GraphicShapeItem(DocBuilder frame, DocData node) {
		this(frame, new ShapePicture(node));
	}

	protected ResizableElement createCopy() {
		return new GraphicShapeItem(app, (ShapePicture) model.clone());
	}

	protected String getIconName() {
		return ((ShapePicture) model).refName.length() > 0 ? null : "gshape";
	}
}
