package com.app.doc;

import com.hg.xdoc.XDocBuilder;

import java.awt.BorderLayout;

/**
 * Modal dialog that edits an xdoc fragment (its XML) in an embedded designer.
 */
public class XdocEditorFrame extends BaseMailDialog {
	private XDocBuilder builder = new XDocBuilder();

	public XdocEditorFrame(DocBuilder owner) {
		super(owner);
		setTitle("编辑");
		getContentPane().add(builder, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(800, 600);
		centerOnScreen();
	}

	/**
	 * Loads the xml and blocks until the dialog is closed; confirmed tells whether it was accepted.
	 */
	public void open(String xml) {
		// The xml is loaded before the dialog is shown, because showing a modal dialog returns
		// only once it is closed.
		builder.setXml(xml);
		setVisible(true);
	}

	public String getXml() {
		return builder.getXml();
	}
}
