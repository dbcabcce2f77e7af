/*
 * A designer view of a text element: it wraps a ParagraphElement, and a copy gets a clone of that
 * model.
 */
package com.app.doc;

/** 图形文本 */
public class ParagraphView extends ResizableElement {

	public ParagraphView(DocBuilder builder, ParagraphElement model) {
		super(builder, model);
	}

	public ParagraphView(DocBuilder builder, DocData doc) {
		this(builder, new ParagraphElement(doc));
	}

	protected ResizableElement createCopy() {
		return new ParagraphView(app, (ParagraphElement) model.clone());
	}
}
