/*
 * A resizable element over a LookupTable model, built from one or from a document; copies clone
 * the model, and its icon is "dic".
 */
package com.app.doc;

/** 字典 */
public class DicView extends ResizableElement {

	public DicView(DocBuilder builder, LookupTable model) {
		super(builder, model);
	}

	public DicView(DocBuilder builder, DocData doc) {
		this(builder, new LookupTable(doc));
	}

	protected ResizableElement createCopy() {
		return new DicView(app, (LookupTable) model.clone());
	}

	protected String getIconName() {
		return "dic";
	}
}
