package com.app.doc;

public class IfBlock extends ResizableElement {

	public IfBlock(DocBuilder builder, ImageElement model) {
		super(builder, model);
	}

	public IfBlock(DocBuilder builder, DocData doc) {
		this(builder, new ImageElement(doc));
	}

	/**
	 * The copy wraps a clone of the model, not the same instance.
	 */
	protected ResizableElement createCopy() {
		return new IfBlock(builder, (ImageElement) model.clone());
	}

	protected String getIconName() {
		return "if";
	}

}
