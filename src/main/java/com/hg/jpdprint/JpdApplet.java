package com.hg.jpdprint;

import java.net.URL;

import javax.swing.JApplet;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * JPD Viewer applet.
 * Parameters:
 * <dl><dt>lookAndFeel</dt>
 *     <dd>Specifies look and feel. Default is <code>cross</code> with
 * 			   the JPD metal theme; <code>system</code> selects the
 *             system look and feel; other values are used as
 *             the look and feel class name.</dd>
 *     </dl>
 */
public class JpdApplet extends JApplet {

	public JpdViewer viewer;

	/**
	 * Order matters: the look and feel is installed before the viewer is built at the end of this
	 * block, so the viewer's components pick it up. The url, dataUrl, viewType and onload
	 * parameters are read after that.
	 */
	public void init() {
		String lookAndFeel;
		lookAndFeel = getParameter("lookAndFeel");
		if (lookAndFeel == null || lookAndFeel.length() == 0) {
			lookAndFeel = "cross";
		}
		if (lookAndFeel.length() > 0) {
			if (lookAndFeel.equalsIgnoreCase("system")) {
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			} else if (lookAndFeel.equalsIgnoreCase("cross")) {
				try {
					// The theme has to be set before the cross-platform look and feel is
					// installed, or Metal uses its default theme. A failure here leaves the
					// default theme.
					MetalLookAndFeel.setCurrentTheme(new JpdMetalTheme());
				} catch (Throwable t) {
				}
				lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
			}
			try {
				// A class name that cannot be loaded or installed is ignored, and the current look
				// and feel stays.
				UIManager.setLookAndFeel(lookAndFeel);
			} catch (Exception e) {
			}
		}
		viewer = new JpdViewer(this);
		String url = getParameter("url");
		if (url != null && url.length() > 0) {
			viewer.open(url);
			// dataUrl is read only when url is given.
			String dataUrl = getParameter("dataUrl");
			if (dataUrl != null && dataUrl.length() > 0) {
				viewer.readXmlData(dataUrl);
			}
		}
		String viewType = getParameter("viewType");
		if (viewType != null && viewType.length() > 0) {
			// Matching ignores case. Any other value leaves the viewer type unchanged.
			if (viewType.equalsIgnoreCase("doc")) {
				viewer.setType(0);
			} else if (viewType.equalsIgnoreCase("slide")) {
				viewer.setType(1);
			} else if (viewType.equalsIgnoreCase("img")) {
				viewer.setType(2);
			}
		}
		getContentPane().add(viewer);

		String onload = getParameter("onload");
		if (onload != null && onload.length() > 0) {
			try {
				// The onload script is wrapped in try/catch, so a script error stays in the page.
				// A malformed URL or a refused call is shown in the viewer.
				getAppletContext().showDocument(
					new URL("javascript:try{" + onload + "}catch(err){}")
				);
			} catch (Throwable t) {
				viewer.showError(t);
			}
		}
	}

	public void destroy() {
		viewer.writeState();
	}

	/**
	 * Creates a parser delegator so that the HTML parser classes are loaded.
	 */
	public void start() {
		new javax.swing.text.html.parser.ParserDelegator();
	}
}
