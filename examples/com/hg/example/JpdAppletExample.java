/*
 * Runs JpdApplet as a desktop program. main builds a parameter map from the arguments and hands it
 * to the applet through an anonymous AppletStub whose document and code base are the working
 * folder. It then puts the applet in a frame and starts it.
 */
package com.hg.example;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import com.hg.jpdprint.JpdApplet;

/**
 * Does a browser plug-in's part for JpdApplet: the applet runs in a frame and gets its parameters
 * through an AppletStub. Run: java -cp target/classes com.hg.example.JpdAppletExample file.jpd [doc|slide|img]
 */
@SuppressWarnings("removal")
public class JpdAppletExample {
    public static void main(String[] args) throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        // args[0] is required: with no arguments this throws ArrayIndexOutOfBoundsException.
        params.put("url", new File(args[0]).getAbsolutePath());
        params.put("viewType", args.length > 1 ? args[1] : "doc");
        params.put("lookAndFeel", "cross");
        final URL base = new File(".").toURI().toURL();
        JpdApplet applet = new JpdApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            // With no applet context, any call the applet makes through getAppletContext gets
            // null.
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        JFrame frame = new JFrame("JpdApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(900, 700);
        // init and start run on the calling thread, before the frame is shown.
        applet.init();
        applet.start();
        frame.setVisible(true);
    }
}
