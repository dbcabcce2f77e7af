/*
 * Designer view of an SvgElement; the DocData constructor wraps a new element, and createCopy
 * wraps a clone of the model.
 */
package com.app.doc;

/** 矢量图形 */
public class SvgView extends ResizableElement {

	public SvgView(DocBuilder builder, SvgElement model) {
		super(builder, model);
	}

	public SvgView(DocBuilder builder, DocData doc) {
		this(builder, new SvgElement(doc));
	}

	protected ResizableElement createCopy() {
		return new SvgView(app, (SvgElement) model.clone());
	}
}
