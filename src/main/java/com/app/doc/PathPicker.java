package com.app.doc;

import com.sollatec.swing.InputToolBar;
import com.sollatec.swing.Resource;

/**
 * 图形路径: the path text, with a button that picks a shape from the shape library.
 */
public class PathPicker extends InputToolBar {
	private DocBuilder builder;

	public PathPicker(DocBuilder builder) {
		this.builder = builder;
		setIcon(Resource.getIcon("path"));
	}

	/**
	 * Closing the shape library without a choice keeps the current path.
	 */
	protected void onActivate() {
		// The library is started with an empty path, not the current text.
		String path = builder.resolveShape("");
		if (path != null)
			setText(path);
	}
}
