package com.app.doc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;

import com.sollatec.swing.Resource;

/**
 * 图片选择：从图片库中选一张图片，返回它的地址。装入项目后还可以从服务器上选择图片文件。
 */
public class ImageLib extends BaseMailDialog {
	private DocBuilder editor;
	public ImageLibraryPanel imageLibrary;
	public JButton projectButton;
	private String result;

	public ImageLib(DocBuilder editor) {
		super(editor);
		this.editor = editor;
		setTitle("图片库");
		// The library file comes from the "imgLib" setting, falling back to
		// ImageLibraryPanel.defaultFileName.
		imageLibrary = new ImageLibraryPanel(editor, AppSettings.get("imgLib",
				ImageLibraryPanel.defaultFileName));
		getContentPane().add(imageLibrary, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(520, 420);
		centerOnScreen();
	}

	protected ArrayList createButtons() {
		projectButton = new JButton("项目图片", Resource.getIcon("server"));
		projectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.connectServer();
				result = FileDialogs.openFileDialog(editor, new String[] { "$img" }, "");
				if (result != null) {
					// This calls the base confirm directly, so the server path already in result
					// is not replaced by this class's confirm, which reads the library selection.
					ImageLib.super.confirm();
				}
			}
		});
		// Shown only while a project is loaded (DocBuilder.applyProject).
		projectButton.setVisible(false);
		ArrayList buttons = super.createButtons();
		// The project button is placed first among the dialog's buttons.
		buttons.add(0, projectButton);
		return buttons;
	}

	/** Opens a library file in the panel. */
	public void load(String path) {
		imageLibrary.openLibrary(path);
	}

	/**
	 * Shows the dialog and returns the chosen image: an image entry gives its source, any other
	 * entry is rendered into a data URI. Null when cancelled.
	 */
	public String getSelectedFile() {
		// Clearing result makes a cancelled dialog return null. Reading result right after
		// setVisible depends on the dialog blocking until it closes.
		result = null;
		setVisible(true);
		return result;
	}

	public void confirm() {
		int index = imageLibrary.selectedIndex(true);
		// With nothing selected the dialog stays open.
		if (index < 0) {
			return;
		}
		// Every entry is taken to be either an ImageNode or an ItemData; the cast fails for
		// anything else.
		Object item = imageLibrary.items.get(index);
		if (item instanceof ImageNode) {
			result = ((ImageNode) item).source;
		} else {
			result = GraphicsUtil.toDataUri(ItemData.toImage((ItemData) item));
		}
		super.confirm();
	}
}
