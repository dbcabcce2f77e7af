/*
 * Designer view of a SwitchElement, built from a given model or a new one for a document, and
 * drawn with the "switch" icon.
 */
package com.app.doc;

/** 分支 */
public class SwitchView extends ResizableElement {

	public SwitchView(DocBuilder builder, SwitchElement model) {
		super(builder, model);
	}

	public SwitchView(DocBuilder builder, DocData doc) {
		this(builder, new SwitchElement(doc));
	}

	protected ResizableElement createCopy() {
		return new SwitchView(app, (SwitchElement) model.clone());
	}

	protected String getIconName() {
		return "switch";
	}
}
