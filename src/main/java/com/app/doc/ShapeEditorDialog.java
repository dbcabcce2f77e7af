/*
 * Lets the user edit a path definition in a text editor while a label below shows the shape
 * rendered from it, redrawn on each insertion or removal. open fills the editor and blocks, and
 * getFormat then reads the result.
 */
package com.app.doc;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** 图形编辑：编辑图形的路径定义，下方预览图形 */
public class ShapeEditorDialog extends BaseMailDialog {
	private TextEditor pathField;
	private JLabel preview = new JLabel("", JLabel.CENTER);

	public ShapeEditorDialog(DocBuilder editor) {
		super(editor);
		setTitle("图形编辑");
		pathField = new TextEditor(editor);
		// Insertions and removals both re-render the preview; changedUpdate reports attribute
		// changes only and is ignored.
		pathField.textArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updatePreview();
			}

			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(contentBorder);
		panel.add(pathField, BorderLayout.NORTH);
		panel.add(preview, BorderLayout.CENTER);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(420, 360);
		centerOnScreen();
	}

	/** Shows the path for editing; modal, so it returns when the dialog closes. */
	public void open(String path) {
		// Set before setVisible, because a modal dialog blocks that call until it closes.
		pathField.setText(path);
		setVisible(true);
	}

	/** The edited path definition. */
	public String getFormat() {
		return pathField.getText();
	}

	/** A path that does not parse shows no preview. */
	private void updatePreview() {
		try {
			preview.setIcon(new ImageIcon(GraphicsUtil.renderShape(GraphicsUtil.parsePath(getFormat()), 200)));
		} catch (Exception e) {
			preview.setIcon(null);
		}
	}
}
