package com.sollatec.swing;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/**
 * File chooser view that shows each file with the icon of its type from Icons.getFileTypeIcon.
 * Folders keep the look-and-feel icon.
 */
public class FileIconView extends FileView {

	public Icon getIcon(File f) {
		if (f.isDirectory())
			return null;
		return Icons.getFileTypeIcon(f.getName());
	}
}
