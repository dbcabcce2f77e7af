package com.hg.example;

import com.hg.xdoc.XDocApplet;

/**
 * The designer applet in a frame, hosted as XDocViewAppletExample hosts the viewer: url and format,
 * then any applet parameter as name=value (turl, run, xp, user, serverUrl, doc.*); the page-script
 * call it makes (onBuilderOpen) is printed.
 * Run: java -cp target/classes:... com.hg.example.XDocAppletExample file.xdoc xdoc [run=true xp=a%3D1...]
 */
public class XDocAppletExample {
    public static void main(String[] args) throws Exception {
        // Hosted like the viewer: args[0] is the url, args[1] the format (default xdoc), then
        // name=value pairs.
        XDocViewAppletExample.host(new XDocApplet(), args);
    }
}
