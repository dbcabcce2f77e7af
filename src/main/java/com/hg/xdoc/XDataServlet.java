/*
 * Servlet that passes every GET and POST to a new XDataRequestHandler. At init it sets
 * SysMgr.homePath to the web application root, found from the location of its own class file.
 */
package com.hg.xdoc;

import com.hg.util.SysMgr;
import com.hg.util.SystemProperties;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HTTP servlet that hands data requests to a request handler.
 */
public class XDataServlet extends HttpServlet {
    public void init() throws ServletException {
        super.init();

        try {
            // The Class object is looked up once and cached in the static servletClass. A
            // ClassNotFoundException is rethrown as NoClassDefFoundError.
            if (servletClass == null) {
                try {
                    servletClass = Class.forName("com.hg.xdoc.XDataServlet");
                } catch (ClassNotFoundException ex) {
                    throw new NoClassDefFoundError(ex.getMessage());
                }
            }

            // The home path is everything before the last "WEB-INF" in the class file's URL path;
            // for example, /srv/app/WEB-INF/classes/com/hg/xdoc/XDataServlet.class gives
            // /srv/app/. A null resource, or a path without WEB-INF (so that lastIndexOf gives
            // -1), throws, and the catch falls back to user.dir.
            URL url = servletClass.getResource("XDataServlet.class");
            String path = url.getPath();
            SysMgr.homePath = path.substring(0, path.lastIndexOf("WEB-INF"));
        } catch (Exception e) {
            SysMgr.homePath = SystemProperties.getPropertyOrDefault("user.dir", "");
        }
    }

    /**
     * A GET is handled exactly as a POST.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        this.doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A fresh handler is created per request, so no handler state is shared between requests
        // here.
        XDataRequestHandler requestHandler = new XDataRequestHandler();
        requestHandler.handleRequest(request, response);
    }

    static Class servletClass;
}
