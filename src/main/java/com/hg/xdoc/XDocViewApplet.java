/*
 * Applet front end that sets the look and feel, creates one XDocViewer, opens the document named
 * by the url parameter in the given format (xdoc by default), and then calls the page's
 * onViewerOpen function if it exists.
 */
package com.hg.xdoc;

import com.app.doc.DocumentIO;
import com.app.doc.UserSettings;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.util.SysMgr;
import com.hg.util.RuntimeFlags;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * 此控件提供XDoc格式文档查看功能
 *
 */

public class XDocViewApplet extends JApplet {
    public XDocViewer viewer;
    static {
    	// Marks the runtime as non-standalone once, when the class loads, before any instance is
    	// set up.
    	RuntimeFlags.setStandalone(false);
    }

    public void init() {
        String lf = getParameter("lookAndFeel");

        if (lf == null) {
            lf = "";
        }

        // The lookAndFeel parameter, or empty text when absent, is the fallback for
        // UserSettings.get, and the result is stored before SysMgr.init runs.
        SysMgr.setProperty("userLookAndFeel", UserSettings
                .get("lookAndFeel", lf));
        SysMgr.init(true);

        Icons.setWindowIcon(this, Resource.getIcon("xdoc").getImage());

        String format = getParameter("format");

        if (format == null) {
            format = "xdoc";
        }

        // This guard keeps a repeated init from adding a second viewer.
        if (viewer == null) {
            viewer = new XDocViewer(this);
            getContentPane().add(viewer);
        }

        String url = getParameter("url");

        if (url != null && url.length() > 0) {
            try {
                XDoc doc = new XDoc(DocumentIO.readFileAs(url, format));
                viewer.open(doc);
            } catch (Exception err) {
                ErrorHandler.showErrorIn(this, err);
            }
        }

        try {
            // A javascript: URL lets the page run onViewerOpen; its try block keeps a page without
            // that function from failing.
            getAppletContext().showDocument(
                    new URL("javascript:try{onViewerOpen();}catch(err){}"));
        } catch (MalformedURLException err) {
        }
    }

    public void start() {
        // 预先加载HTML解析器
        new ParserDelegator();
    }
}
