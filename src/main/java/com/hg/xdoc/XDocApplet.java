/*
 * Applet that configures system settings, places an XDocBuilder in its content pane, and, when a
 * url parameter is given, opens that document, optionally applies a template, and runs it with
 * parameters. In init, the server URL and look-and-feel go to SysMgr first. Config-file properties
 * are then merged with applet parameters, and the extension caches are reset and formats
 * registered before SysMgr.init. Only after that is the builder created. Finally, the page is
 * notified through a javascript URL.
 */
package com.hg.xdoc;

import com.app.doc.AppSettings;
import com.app.doc.FormatRegistry;
import com.app.doc.HeaderElement;
import com.app.doc.GraphicsUtil;
import com.app.doc.ImageFilters2;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.util.FileUtils;
import com.hg.util.HgConfig;
import com.hg.util.HttpCacheConnection;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Applet hosting the XDoc builder.
 */
public class XDocApplet extends JApplet {
    public XDocBuilder builder;
    static {
        // Applied once when the class loads: ImageIO stops using a disk cache and
        // HttpCacheConnection is disabled.
        ImageIO.setUseCache(false);
        HttpCacheConnection.setEnabled(false);
    }

    /**
     * getParameter returns null for an absent parameter. These helpers turn that into a default,
     * which is "" for getParam.
     */
    private String getParamOr(String name, String defValue) {
        String v = getParameter(name);
        return v != null ? v : defValue;
    }

    private String getParam(String name) {
        return getParamOr(name, "");
    }

    /**
     * Initialize the applet
     */
    public void init() {
        String serverUrl = getParam("serverUrl");

        if (serverUrl.length() > 0) {
            SysMgr.setProperty("serverUrl", serverUrl);
        }

        // A saved lookAndFeel setting wins. The applet parameter, and then "cross", are used only
        // when that setting is empty.
        String lafName = AppSettings.getString("lookAndFeel");
        if (lafName.length() == 0) {
            lafName = getParamOr("lookAndFeel", "cross");
        }
        SysMgr.setProperty("userLookAndFeel", lafName);

        Properties props = new Properties();
        // A missing or unreadable config file is ignored, leaving props empty so that only applet
        // parameters fill the extension keys.
        try {
            props.load(new FileUtils(HgConfig.getHgConf()).openInputStream());
        } catch (Exception ex) {
            //noop
        }
        String keys[] = {"doc.sextele", "doc.xImgFilter", "doc.xImgLib", "doc.xShapeLib", "doc.xFormat",
                "doc.xDataSelector"
        };
        // For each extension key, the applet parameter takes precedence over the config-file
        // value, and "" is stored when neither has one, so every key ends up present in props.
        for (int i = 0; i < keys.length; i++) {
            props.put(keys[i], getParamOr(keys[i], props.getProperty(keys[i], "")));
        }
        // The static extension caches are reset before the merged properties are registered and
        // passed to SysMgr.init.
        HeaderElement.extEleConfigs = null;
        ImageFilters2.filters = null;
        GraphicsUtil.resetXImgLibs();
        FormatRegistry.registerFormats(props.getProperty("doc.xFormat"));
        SysMgr.init(props, true);
        Icons.setWindowIcon(this, Resource.getIcon("xdoc").getImage());
        builder = new XDocBuilder();
        builder.setFullVisible(true);
        builder.setUser(getParam("user"));
        builder.setLafVisible(true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(builder, "Center");
        String url = getParam("url");
        String turl = "";
        String dataUrl = null;
        String fmt = getParam("format");

        // Everything below runs only when a url parameter is given, and any failure is shown as an
        // error in the applet.
        if (url.length() > 0) {
            try {
                builder.open(url, fmt);
                turl = getParam("turl");
                // With a turl, the template is opened in its own tab, its XDoc is taken, and that
                // tab is closed. The XDoc is then loaded into the now-current tab. When url is a
                // relative .xdoc such as ./a.xdoc, the result is also saved.
                if (turl.length() > 0) {
                    try {
                        builder.open(turl);
                        XDoc xDoc = builder.getXDoc();
                        builder.close();
                        builder.setXDoc(xDoc);
                        if (url.startsWith("./") && url.endsWith(".xdoc")) {
                            builder.save();
                        }
                    } catch (Exception e) {
                        ErrorHandler.showErrorIn(this, e);
                    }
                }
                builder.activeXDoc(0);
                builder.close();
                // xp holds URL-encoded pairs joined by &. For example, "a=1&b" gives a mapped to
                // "1" and b mapped to "". A "=" at position 0, as in "=x", is not treated as a
                // separator, so the whole "=x" becomes a key with "".
                if ("true".equals(getParameter("run"))) {
                    HashMap prop = new HashMap();
                    String[] params = getParam("xp").split("&");
                    for (int i = 0; i < params.length; i++) {
                        int pos = params[i].indexOf("=");

                        if (pos > 0) {
                            prop.put(decodeParam(params[i].substring(0, pos)), decodeParam(params[i].substring(pos + 1)));
                        } else {
                            prop.put(decodeParam(params[i]), "");
                        }
                    }

                    if (dataUrl != null && !prop.containsKey("_xdataurl") && !prop.containsKey("_xdata")) {
                        prop.put("_xdataurl", dataUrl);
                    }

                    // The run is deferred to the Swing event thread with the parsed properties,
                    // through XDocBuilderTask.
                    SwingUtilities.invokeLater(new XDocBuilderTask(builder, prop));
                }
            } catch (Exception e) {
                ErrorHandler.showErrorIn(this, e);
            }
        }

        try {
            // Calls onBuilderOpen in the host page; the script's try/catch ignores its absence,
            // and a MalformedURLException is ignored here.
            getAppletContext().showDocument(new URL("javascript:try{onBuilderOpen();}catch(err){}"));
        } catch (MalformedURLException ex) {
            //noop
        }
    }

    /**
     * Decodes as UTF-8, and returns the input unchanged if decoding throws, for example on a bad %
     * escape.
     */
    private static String decodeParam(String param) {
        try {
            return URLDecoder.decode(param, "UTF-8");
        } catch (Exception ex) {
            return param;
        }
    }

    /**
     * Destroy the applet
     */

    public void destroy() {
        // Persists the builder's settings when the applet is destroyed.
        builder.saveOption();
    }

    /**
     * Start the applet
     */

    public void start() {
        // A ParserDelegator is created and discarded, so the Swing HTML parser is set up when the
        // applet starts.
        new ParserDelegator();
    }

}
