package com.hg.example;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.hg.xdoc.XDocViewApplet;

/**
 * Does a browser plug-in's part for XDocViewApplet: the applet runs in a frame, gets its
 * parameters (url, format, lookAndFeel and any name=value argument) through an AppletStub, and the
 * page-script calls it makes through AppletContext.showDocument("javascript:...") (onViewerOpen)
 * are printed. XDocAppletExample hosts the designer applet the same way.
 * Run: java -cp target/classes:... com.hg.example.XDocViewAppletExample file.xdoc [format] [name=value...]
 */
@SuppressWarnings("removal")
public class XDocViewAppletExample {
    public static void main(String[] args) throws Exception {
        host(new XDocViewApplet(), args);
    }

    /**
     * Both the viewer and the designer example use this. It can run only once per JVM, because of
     * the factory below.
     */
    public static void host(final Applet applet, String[] args) throws Exception {
        // a page's script runs "javascript:" URLs: accept them so the applet can make them
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Returning null leaves every other protocol to the JDK's own handlers.
                if (!protocol.equals("javascript")) return null;
                return new URLStreamHandler() {
                    protected URLConnection openConnection(URL u) {
                        // Such URLs are only built and printed, never opened.
                        throw new UnsupportedOperationException(u.toString());
                    }
                };
            }
        });
        final Map<String, String> params = new HashMap<String, String>();
        // Passed as given, unlike JpdAppletExample, which makes the path absolute.
        params.put("url", args[0]);
        params.put("format", args.length > 1 ? args[1] : "xdoc");
        params.put("lookAndFeel", "cross");
        for (int i = 2; i < args.length; i++) {
            // From the third argument on, each is split at the first '='; an argument without '='
            // makes substring throw.
            params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        // The document base and the code base are both the working folder.
        final URL base = new File(".").toURI().toURL();
        final AppletContext context = new AppletContext() {
            public AudioClip getAudioClip(URL url) { return null; }
            public Image getImage(URL url) { return null; }
            public Applet getApplet(String name) { return null; }
            public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
            // Both forms only print the URL; this is where the applet's page-script calls show up.
            public void showDocument(URL url) { showDocument(url, "_self"); }
            public void showDocument(URL url, String target) { System.out.println("page script: " + url); }
            public void showStatus(String status) { System.out.println("status: " + status); }
            public void setStream(String key, InputStream stream) { }
            public InputStream getStream(String key) { return null; }
            public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
        };
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) { }
        });
        JFrame frame = new JFrame(applet.getClass().getSimpleName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(900, 700);
        frame.setVisible(true);
        // as a plug-in does, init and start run once the frame shows; Swing wants them on its thread
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { applet.init(); applet.start(); }
        });
    }
}
