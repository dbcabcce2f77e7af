/*
 * Configures a LibraryPanel for style entries: its default library file, the folder "style" and
 * its shown name.
 */
package com.app.doc;

/** 样式库，存放在 style 目录下 */
public class StyleLib extends LibraryPanel {
	/**
	 * Public and static, so defaultLibraryPath returns whatever it holds when called.
	 */
	public static String defaultPath = "style.xdoc";

	public StyleLib(DocBuilder editor, String libPath) {
		super(editor, libPath);
	}

	protected String defaultLibraryPath() {
		return defaultPath;
	}

	protected String libraryFolder() {
		return "style";
	}

	protected String libraryName() {
		return "样式库";
	}
}
