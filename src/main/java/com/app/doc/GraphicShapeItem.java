package com.app.doc;

public class GraphicShapeItem extends ShapeElement {

	public GraphicShapeItem(EditorFrame frame, ShapePicture model) {
		super(frame, model);
	}

	public GraphicShapeItem(EditorFrame frame, DocData node) {
		this(frame, new ShapePicture(node));
	}

	protected ShapeElement createCopy() {
		return new GraphicShapeItem(frame, (ShapePicture) model.clone());
	}

	protected String getIconName() {
		// A named reference gets no icon (null), and other shapes get "gshape". refName must not
		// be null.
		return ((ShapePicture) model).refName.length() > 0 ? null : "gshape";
	}
}
