package com.app.doc;

import com.hg.util.FileUtils;
import com.hg.util.SysMgr;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet the container calls for the document server: DocServlet keeps the request in its
 * fields, so each request gets its own.
 */
public class DocHttpServlet extends HttpServlet {
    public void init() throws ServletException {
        super.init();
        // homePath is assigned before DocServlet.initialize, so the initialization already sees
        // the web application's root path.
        SysMgr.homePath = FileUtils.withTrailingSlash(this.getServletContext().getRealPath("/"));
        DocServlet.initialize();
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Overriding service routes every HTTP method here, so HttpServlet's doGet and doPost
        // dispatch is never used.
        new DocServlet().service(request, response);
    }
}
