package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.jdbc.JdbcTestSupport;

/**
 * The document server (DocHttpServlet -> DocServlet) and XDataServlet in Jetty, on a copy of the
 * web application's WEB-INF (web.xml and conf/xdoc.conf), driven over HTTP as a client does.
 */
public class DocServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Process jetty;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = JdbcTestSupport.freePort();
        jetty = startServer(tmp, port);
    }

    /** Jetty on a copy of the web application's WEB-INF/web.xml and conf/xdoc.conf. */
    static Process startServer(TemporaryFolder tmp, int port) throws Exception {
        File webapp = tmp.newFolder("webapp");
        File src = new File(System.getProperty("basedir", "."), "src/main/webapp/WEB-INF");
        new File(webapp, "WEB-INF/conf").mkdirs();
        new File(webapp, "WEB-INF/doc").mkdirs();
        Files.copy(new File(src, "web.xml").toPath(), new File(webapp, "WEB-INF/web.xml").toPath());
        Files.copy(new File(src, "conf/xdoc.conf").toPath(), new File(webapp, "WEB-INF/conf/xdoc.conf").toPath());
        return JdbcTestSupport.startWebApp(webapp, port);
    }

    @AfterClass
    public static void stop() {
        if (jetty != null)
            jetty.destroy();
    }

    private static HttpURLConnection open(String path, String query) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path + "?" + query).openConnection();
    }

    private static String read(HttpURLConnection c) throws Exception {
        InputStream in = c.getInputStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** A request with the default user's credentials. */
    private static String call(String query) throws Exception {
        return read(open("/xdoc/xdoc", "_username=hg&_userpass=hg&" + query));
    }

    private static HttpURLConnection upload(String dir) throws Exception {
        HttpURLConnection c = open("/xdoc/xdoc", "_username=hg&_userpass=hg&_func=up&_dir=" + dir);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setChunkedStreamingMode(64);
        return c;
    }

    @Test
    public void loginUploadAndRunWithParameters() throws Exception {
        HttpURLConnection login = open("/xdoc/xdoc", "_func=open&_username=hg&_userpass=hg");
        assertTrue(read(login).indexOf("ok") > 0);
        assertTrue(login.getHeaderField("Set-Cookie").startsWith("SESSION_ID="));
        String out = read(open("/xdoc/xdoc", "_func=open&_username=hg&_userpass=wrong"));
        assertTrue(out, out.indexOf("用户名或口令错误") > 0);

        HttpURLConnection up = upload("/rep.xdoc");
        OutputStream os = up.getOutputStream();
        os.write(("<xdoc><param name='who' value='World'/><body><para><span>Hi {%P('who')%}</span></para>"
                + "<para><span>sum {%Q('', 'select 2+3')%}</span></para></body></xdoc>").getBytes("UTF-8"));
        os.close();
        assertTrue(read(up).indexOf("ok") > 0);
        assertTrue(call("_func=doclist&_dir=/").indexOf("NAME=\"rep.xdoc\"") > 0);
        assertTrue(call("_func=params&_dir=/rep.xdoc").indexOf("NAME=\"who\" CAPTION=\"who\" VALUE=\"World\"") > 0);

        // each parameter value is rendered (and cached) on its own
        assertEquals("Hi Bob\nsum 5", call("_func=run&_dir=/rep.xdoc&_format=txt&who=Bob").trim());
        assertEquals("Hi Ann\nsum 5", call("_func=run&_dir=/rep.xdoc&_format=txt&who=Ann").trim());
        assertTrue(call("_func=run&_dir=/rep.xdoc&_format=pdf").startsWith("%PDF"));

        out = call("_func=nosuch");
        assertTrue(out, out.indexOf("无效func:nosuch") > 0);
        out = call("_func=run&_format=txt&_xdata=" + URLEncoder.encode("<r><a>42</a></r>", "UTF-8") + "&_xdoc="
                + URLEncoder.encode("<xdoc><body><para><span>x={%XV('/r/a')%}</span></para></body></xdoc>", "UTF-8"));
        assertEquals("x=42", out.trim());
    }

    /** setuinfo for another user than the signed-in one leaves the signed-in user's password as it was. */
    @Test
    public void setuinfoOfAnotherUserIsRefused() throws Exception {
        String out = call("_func=setuinfo&name=u2&password=x");
        assertTrue(out, out.indexOf("只能修改当前用户的信息") > 0);
        assertTrue(call("_func=uinfo").indexOf("hg") > 0);
    }

    /** A render that fails to write fails again on the next request, and no empty file is served from the cache. */
    @Test
    public void aFailedRenderIsNotCached() throws Exception {
        HttpURLConnection up = upload("/fail.xdoc");
        OutputStream os = up.getOutputStream();
        os.write("<xdoc><param name='who' value='W'/><body><para><span>Hi</span></para></body></xdoc>".getBytes("UTF-8"));
        os.close();
        read(up);
        for (int i = 0; i < 2; i++) {
            String out = call("_func=run&_dir=/fail.xdoc&_format=nosuch");
            assertTrue(out, out.indexOf("不支持的输出格式") >= 0);
        }
    }

    /** run with no document shows the server's own one-page document. */
    @Test
    public void runWithoutADocumentSaysWhatTheServerIs() throws Exception {
        String out = call("_func=run&_format=txt");
        assertTrue(out, out.startsWith("XDOC Server 9.2.9"));
    }

    /** Without a licence two requests run at once; a third is refused until one ends. */
    @Test
    public void thirdConcurrentRequestIsRefused() throws Exception {
        HttpURLConnection a = upload("/a.txt");
        HttpURLConnection b = upload("/b.txt");
        OutputStream oa = a.getOutputStream();
        OutputStream ob = b.getOutputStream();
        oa.write('a');
        oa.flush();
        ob.write('b');
        ob.flush();
        // a request sent before an upload reaches the servlet takes its slot: give both time, then
        // ask until the third is refused
        Thread.sleep(1000);
        String out = call("_func=about");
        for (int i = 0; i < 50 && out.indexOf("超出最大并发数:2") < 0; i++) {
            Thread.sleep(100);
            out = call("_func=about");
        }
        assertTrue(out, out.indexOf("超出最大并发数:2") > 0);
        oa.close();
        ob.close();
        assertTrue(read(a).indexOf("ok") > 0);
        assertTrue(read(b).indexOf("ok") > 0);
        // the two slots are given back once their requests end (just after the responses)
        for (int i = 0; i < 50 && out.indexOf("并发数: 1/2") < 0; i++) {
            Thread.sleep(100);
            out = call("_func=about");
        }
        assertTrue(out, out.indexOf("并发数: 1/2") > 0);
    }

    /** remove reaches only documents: a file or folder outside them, named through /../, stays. */
    @Test
    public void removeLeavesFilesOutsideTheDocuments() throws Exception {
        File webInf = new File(tmp.getRoot(), "webapp/WEB-INF");
        File kept = new File(webInf, "keep/b.conf");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "a".getBytes());
        call("_func=remove&_dir=/../conf/xdoc.conf");
        call("_func=remove&_dir=/../keep");
        assertTrue(new File(webInf, "conf/xdoc.conf").exists());
        assertTrue(kept.exists());
    }

    /**
     * pdoc, the parameter form: the applet page names the read formats; as htm a form whose
     * button runs the document with the values typed; as png the inputs are drawn.
     */
    @Test
    public void parameterFormInEachFormat() throws Exception {
        HttpURLConnection up = upload("/form.xdoc");
        OutputStream os = up.getOutputStream();
        os.write("<xdoc><param name='who' value='World'/><body><para><span>Hi {%P('who')%}</span></para></body></xdoc>"
                .getBytes("UTF-8"));
        os.close();
        assertTrue(read(up).indexOf("ok") > 0);
        String out = call("_func=pdoc&_dir=/form.xdoc");
        assertTrue(out, out.indexOf("readFormat=\"xdoc,zip,txt,") > 0);

        out = call("_func=pdoc&_dir=/form.xdoc&_format=htm");
        assertTrue(out, out.indexOf("<form") > 0 && out.indexOf("<input name=\"who\" type=\"text\" value=\"World\"") > 0);
        // what a browser posts for 运行
        String action = out.replaceAll("(?s).*type=\"submit\" value=\"运行\" formaction=\"([^\"]*)\".*", "$1");
        HttpURLConnection run = (HttpURLConnection) new URL(action + "&_username=hg&_userpass=hg").openConnection();
        run.setDoOutput(true);
        run.getOutputStream().write("who=Ann&_format=txt".getBytes("UTF-8"));
        assertEquals("Hi Ann", read(run).trim());

        // the inputs' column of the form (right of the captions) is drawn
        BufferedImage png = ImageIO.read(open("/xdoc/xdoc", "_username=hg&_userpass=hg&_func=pdoc&_dir=/form.xdoc&_format=png")
                .getInputStream());
        int dark = 0;
        for (int x = 145; x < 360; x++)
            for (int y = 40; y < 88; y++)
                if ((png.getRGB(x, y) & 0xff) < 128)
                    dark++;
        assertTrue("inputs drawn", dark > 0);
    }

    @Test
    public void xdataServletServesTheConfiguredXData() throws Exception {
        String out = read(open("/xdoc/xdata", "_func=data&_id=props&prefix=java.vm.version"));
        assertTrue(out, out.indexOf("<NAME>java.vm.version</NAME>") > 0);
    }
}
