/*
 * Resizable view element wrapping a TextBoxElement model, built directly or from a DocData; copies
 * clone the model, and its icon name is html.
 */
package com.app.doc;

/** 富信息框 */
public class HtmlDoc extends ResizableElement {
	/**
	 * @param model 模型对象。
	 */
	public HtmlDoc(DocBuilder context, TextBoxElement model) {
		super(context, model);
	}

	public HtmlDoc(DocBuilder context, DocData model) {
		this(context, new TextBoxElement(model));
	}


	protected ResizableElement createCopy() {
		return new HtmlDoc(app, (TextBoxElement) model.clone());
	}

	protected String getIconName() {
		return "html";
	}
}
