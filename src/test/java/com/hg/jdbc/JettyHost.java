package com.hg.jdbc;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The servlet container of JdbcServletTest, run in its own JVM: Jetty on 127.0.0.1:port serving
 * the web application folder given (its WEB-INF/web.xml) at the context path given, as mvn jetty:run does.
 */
public class JettyHost {
    public static void main(String[] args) throws Exception {
        // Binds to loopback only, the address the tests connect to.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath(args[2]);
        ctx.setResourceBase(args[1]);
        // Classes come from the test class path before the web application's own.
        ctx.setParentLoaderPriority(true);
        // A failed deployment makes start() throw, so the JVM exits and startProgram stops
        // polling.
        ctx.setThrowUnavailableOnStartupException(true);
        jetty.setHandler(ctx);
        jetty.start();
        jetty.join();
    }
}
