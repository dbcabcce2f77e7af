package com.app.doc;

import javax.swing.JWindow;

/**
 * The floating window that holds the property panel while it is undocked.
 */
public class WXWindow extends JWindow {

	/**
	 * Lays the content out again after the window was resized.
	 */
	public void formatContentLayout() {
		// Only the content pane is validated, not the window itself.
		getContentPane().validate();
	}
}
