package com.app.doc;

/**
 * 输入项: the view of an input field (TextAreaElement) of a form.
 */
public class TextUtil extends ResizableElement {

	public TextUtil(DocBuilder app, TextAreaElement model) {
		super(app, model);
	}

	public TextUtil(DocBuilder app, DocData doc) {
		this(app, new TextAreaElement(doc));
	}

	protected ResizableElement createCopy() {
		return new TextUtil(app, (TextAreaElement) model.clone());
	}

	protected String getIconName() {
		return toIconName(((TextAreaElement) model).type);
	}

	/**
	 * Name of the icon of an input type: "i" and the type, as the palette names its input
	 * buttons ("text" gives "itext"); null for no type.
	 */
	public static String toIconName(String type) {
		// Both null and "" give no icon.
		if (type == null || type.length() == 0)
			return null;
		return "i" + type;
	}

	/**
	 * Shows the model again after it was changed directly, e.g. a button's link target: the
	 * model rereads its attributes (dropping its cached widget) and the view is rebuilt.
	 */
	public void reloadModel() {
		model.loadAttributes(model.saveAttributes());
		// The view is reset to the model before layoutRows and repaint run.
		setModel(model);
		layoutRows();
		repaint();
	}
}
