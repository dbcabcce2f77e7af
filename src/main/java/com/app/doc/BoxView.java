/*
 * An editor view for a BoxElement; the second constructor creates a new element in the given
 * document.
 */
package com.app.doc;

/** 椭圆 */
public class BoxView extends ResizableElement {

	public BoxView(DocBuilder builder, BoxElement model) {
		super(builder, model);
	}

	public BoxView(DocBuilder builder, DocData doc) {
		this(builder, new BoxElement(doc));
	}

	protected ResizableElement createCopy() {
		return new BoxView(app, (BoxElement) model.clone());
	}
}
