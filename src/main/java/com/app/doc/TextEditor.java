/*
 * Text input field kept 80 pixels tall, whose text area gets the builder's AutoCloseKeyListener.
 */
package com.app.doc;

import com.sollatec.swing.InputField;

import java.awt.Dimension;

/**
* 文本编辑
*/
public class TextEditor extends InputField {

	public TextEditor(DocBuilder builder) {
		setPreferredSize(new Dimension(0, 80));
		setMinimumSize(new Dimension(0, 80));
		textArea.addKeyListener(AutoCloseKeyListener.forEditor(builder));
	}
}
