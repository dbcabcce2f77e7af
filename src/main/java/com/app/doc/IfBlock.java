/*
 * An editor element for an IfBox model that copies itself by cloning the model and shows the if
 * icon.
 */
package com.app.doc;

public class IfBlock extends ResizableElement {

	public IfBlock(DocBuilder builder, IfBox model) {
		super(builder, model);
	}

	public IfBlock(DocBuilder builder, DocData doc) {
		this(builder, new IfBox(doc));
	}

	protected ResizableElement createCopy() {
		return new IfBlock(app, (IfBox) model.clone());
	}

	protected String getIconName() {
		return "if";
	}

}
