/*
 * File chooser filter built from extensions without the dot; it accepts directories and names
 * ending in any of them, and shows the patterns as its description.
 */
package com.sollatec.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/*
 * 使用以每个要接受的后缀名（不带.）组成的n个字符串数组构造ExtensionFileFilter2然后应用到JFileChooser
 */

public class ExtensionFileFilter2 extends FileFilter {

	private String description;
	private String[] extensions;

	public ExtensionFileFilter2(String[] extensions) {
		this.extensions = extensions;
		StringBuffer sb = new StringBuffer().append("(");
		for (int i = 0; i < extensions.length; i++) {
			// At most six patterns are shown; with seven or more, "..." follows the sixth, giving
			// e.g. "(*.a;*.b;*.c;*.d;*.e;*.f...)".
			if (i > 5) {
				sb.append("...");
				break;
			}
			if (i > 0)
				sb.append(";");
			sb.append("*.").append(extensions[i]);
		}
		sb.append(")");
		description = sb.toString();
	}

	public boolean accept(File file) {
		boolean r = false;
		for (int i = 0; i < extensions.length; i++) {
			// The name is lowercased before the suffix test, so "A.PNG" matches "png"; with no
			// extensions even directories are rejected.
			r = r
					|| (file.isDirectory() || file.getName().toLowerCase()
							.endsWith(new StringBuffer(".").append(
									extensions[i]).toString()));
		}
		return r;
	}

	public String[] getExtensions() {
		return extensions;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return description;
	}

	/**
	 * Compares the extension arrays element by element, so order matters.
	 */
	public boolean equals(Object o) {
		if (o instanceof ExtensionFileFilter2) {
			String[] filters = ((ExtensionFileFilter2) o).getExtensions();
			if (extensions.length == filters.length) {
				for (int i = 0; i < extensions.length; i++)
					if (!extensions[i].equals(filters[i]))
						return false;
				return true;
			} else
				return false;
		} else
			return false;
	}
}
