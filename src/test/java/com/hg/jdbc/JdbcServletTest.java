/*
 * Starts Jetty in a separate JVM over a copy of the shipped web.xml and checks the JDBC servlet in
 * two ways: through HgDriver's jdbc:hg:http: URL, and through plain GET commands answered in XML
 * or JSON. The container starts once in @BeforeClass, before either test, and is destroyed after
 * the class. HgDriver is loaded there so DriverManager can resolve the URL.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JdbcServlet in a servlet container (Jetty, reading the web.xml shipped in src/main/webapp) and
 * the jdbc:hg:http: URL of HgDriver through it; the servlet reaches the virtual database with
 * HgLocDriver inside the container's JVM.
 */
public class JdbcServletTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Process jetty;
    private static int port;

    /**
     * The container runs in its own JVM, without the servlet 2.5 API the main code compiles
     * against (Jetty 9.4 brings servlet 3.1), on the web.xml of src/main/webapp.
     */
    @BeforeClass
    public static void start() throws Exception {
        File webapp = tmp.newFolder("webapp");
        new File(webapp, "WEB-INF").mkdirs();
        File webXml = new File(System.getProperty("basedir", "."), "src/main/webapp/WEB-INF/web.xml");
        Files.copy(webXml.toPath(), new File(webapp, "WEB-INF/web.xml").toPath());
        port = JdbcTestSupport.freePort();
        jetty = JdbcTestSupport.startWebApp(webapp, port);
        Class.forName("com.hg.jdbc.HgDriver");
    }

    @AfterClass
    public static void stop() {
        if (jetty != null)
            jetty.destroy();
    }

    @Test
    public void httpUrlWorksThroughTheServlet() throws Exception {
        // The address is the host with the /xdoc context path after @, then the port, then the
        // instance name, each after a colon.
        Connection c = DriverManager.getConnection("jdbc:hg:http:@127.0.0.1/xdoc:" + port + ":$RAM", "hg", "hg");
        try {
            // The update below expects a count of 1, so the shared helper must leave exactly one
            // row with id 1.
            VDBServerTest.createInsertSelect(c, "http_emp");
            Statement st = c.createStatement();
            st.execute("update http_emp set name = 'Eve' where id = 1");
            assertEquals(1, st.getUpdateCount());
            st.execute("select name from http_emp where id = 1");
            ResultSet rs = st.getResultSet();
            assertTrue(rs.next());
            assertEquals("Eve", rs.getString(1));
        } finally {
            c.close();
        }
        try {
            // A wrong password fails while connecting, with a SQLException that carries the
            // server's login error text.
            DriverManager.getConnection("jdbc:hg:http:@127.0.0.1/xdoc:" + port + ":$RAM", "hg", "wrong");
            fail("a wrong password must be refused");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("用户名或口令错误") >= 0);
        }
    }

    private static String get(String query) throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + port + "/xdoc/?" + query).openStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** The commands a browser or script sends: a temporary connection per queryStr, hello, close. */
    @Test
    public void commandsOverPlainHttp() throws Exception {
        // queryStr takes its credentials and instance in the request itself and needs no connid.
        String out = get("format=xml&cmd=queryStr&inst=$RAM&user=hg&pass=hg&sql=select+version()");
        assertTrue(out, out.indexOf("success=\"true\"") >= 0 && out.indexOf("9.2.9") >= 0);

        out = get("format=json&cmd=conn&inst=$RAM&user=hg&pass=hg");
        assertTrue(out, out.startsWith("{success:true,connid:"));
        // The id runs from the end of the 21-character prefix to the next comma after index 21, so
        // {success:true,connid:7,...} yields 7.
        String id = out.substring("{success:true,connid:".length(), out.indexOf(',', 21));
        out = get("format=json&cmd=query&connid=" + id + "&sql=select+1+as+one");
        assertTrue(out, out.indexOf("rows:[[\"1\"]]") >= 0);
        assertTrue(get("format=json&cmd=close&connid=" + id).startsWith("{success:true"));
        // An unknown cmd fails and its name appears in the message, even with an id that was
        // already closed.
        out = get("format=json&cmd=nonsense&connid=" + id);
        assertTrue(out, out.startsWith("{success:false") && out.indexOf("无效命令nonsense") >= 0);
        // A connection to an arbitrary driver and URL is refused, and the URL appears in the
        // message.
        out = get("format=json&cmd=conn&driver=org.h2.Driver&url=jdbc:h2:mem:x&user=sa&pass=");
        assertTrue(out, out.startsWith("{success:false") && out.indexOf("不允许连接jdbc:h2:mem:x") >= 0);
        // hello without a connid fails and names the missing parameter.
        out = get("format=json&cmd=hello");
        assertTrue(out, out.indexOf("参数connid不能为空") >= 0);
    }
}
