/*
 * Tests the public API in-process and the XDocIO command line in a child JVM. Both use SAMPLE, a
 * single 600 by 800 page with a heading, a two-by-two table and a yellow ellipse. Rendering checks
 * read pixel colours from the produced PNGs through isYellow, and conversion checks look for the
 * sample's text in the converted XML. The licence test needs every request, failed or not, to hand
 * its slot back. The format test resets the registry in a finally block so the added format does
 * not carry over.
 */
package com.hg.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.app.doc.FormatRegistry;
import com.app.doc.XDocRequest;
import com.hg.xdoc.model.Container;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The public API (XDoc, XDocIO) and the converter `XDocIO <src> <dest>` as their users run them:
 * a document with text, a table and a shape goes to a page PNG, to xdoc and zip and back, to docx
 * and back; the licence's two request slots; formats added by the application; the mht gallery.
 */
public class XDocApiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The ellipse's x and y are measured inside the margins. With leftMargin 50 and topMargin 40,
     * it covers 350 to 470 across and 160 to 220 down, centred at (410, 190).
     */
    static final String SAMPLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<xdoc version=\"1.0\">\n"
        + " <meta title=\"Quarterly\" author=\"WP4\"/>\n"
        + " <paper width=\"600\" height=\"800\" topMargin=\"40\" leftMargin=\"50\" rightMargin=\"50\" bottomMargin=\"40\"/>\n"
        + " <body>\n"
        + "  <para name=\"p1\" align=\"center\" level=\"1\"><span name=\"t1\" fontSize=\"20\" bold=\"true\">Quarterly report</span></para>\n"
        + "  <para name=\"p2\"><span name=\"t2\">Sales rose by </span><span name=\"t3\" italic=\"true\">12%</span></para>\n"
        + "  <table2 name=\"grid\" x=\"50\" y=\"120\" columnWidths=\"100,80\" rowHeights=\"24,24\">\n"
        + "   <cell name=\"c00\" row=\"0\" col=\"0\"><para><span>Region</span></para></cell>\n"
        + "   <cell name=\"c01\" row=\"0\" col=\"1\"><para><span>Total</span></para></cell>\n"
        + "   <cell name=\"c10\" row=\"1\" col=\"0\"><para><span>North</span></para></cell>\n"
        + "   <cell name=\"c11\" row=\"1\" col=\"1\"><para><span>12</span></para></cell>\n"
        + "  </table2>\n"
        + "  <ellipse name=\"shape1\" x=\"300\" y=\"120\" width=\"120\" height=\"60\" fillColor=\"#ffcc00\" strokeColor=\"#000000\"/>\n"
        + " </body>\n"
        + "</xdoc>\n";

    /** Runs `java com.hg.xdoc.XDocIO args` in the temp folder; its output. */
    private String run(String... args) throws Exception {
        // Four fixed slots come before the arguments: the running JVM's java binary, -cp, this
        // JVM's class path and the main class. Two arguments give a six-element command.
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.hg.xdoc.XDocIO";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Running in the temporary folder lets the arguments be bare file names, and merging
        // stderr into stdout puts error text in the returned output.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true);
        Process p = pb.start();
        // With stdin closed, the child cannot block waiting for input.
        p.getOutputStream().close();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] b = new byte[8192];
        // The output is drained to end of stream before waiting, so a child that writes a lot
        // cannot stall on a full pipe. The loop ends when read returns -1.
        for (int n; (n = in.read(b)) > 0;)
            buf.write(b, 0, n);
        // A child still running after 60 seconds fails the test instead of hanging it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return buf.toString("UTF-8");
    }

    private static boolean isYellow(int rgb) {
        // Matches the sample's fill #ffcc00 with some tolerance: red 0xff is above 0xf0, green
        // 0xcc is above 0xb0 and blue 0x00 is below 0x30.
        return ((rgb >> 16) & 0xff) > 0xf0 && ((rgb >> 8) & 0xff) > 0xb0 && (rgb & 0xff) < 0x30;
    }

    @Test
    public void commandLineRendersThePageToPngAndConvertsToDocxAndBack() throws Exception {
        Files.write(new File(tmp.getRoot(), "a.xdoc").toPath(), SAMPLE.getBytes("UTF-8"));

        String out = run("a.xdoc", "a.png");
        BufferedImage img = ImageIO.read(new File(tmp.getRoot(), "a.png"));
        assertTrue(out, img != null);
        // the page size of the document's paper, the shape where the document puts it (inside the
        // margins)
        assertEquals(600, img.getWidth());
        assertEquals(800, img.getHeight());
        // (410, 190) is the ellipse's centre once the margins are added, and (560, 700) lies in
        // the 50-pixel right margin, so it must stay white.
        assertTrue(isYellow(img.getRGB(410, 190)));
        assertEquals(0xffffff, img.getRGB(560, 700) & 0xffffff);

        out = run("a.xdoc", "a.docx");
        out += run("a.docx", "b.xdoc");
        String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), "b.xdoc").toPath()), "UTF-8");
        assertTrue(out + xml, xml.indexOf("Quarterly report") > 0);
        assertTrue(xml, xml.indexOf("<table2") > 0 && xml.indexOf(">North<") > 0 && xml.indexOf(">12<") > 0);
        // The meta title survives the trip from xdoc to docx and back, and getName returns it.
        assertEquals("Quarterly", XDocIO.read(new File(tmp.getRoot(), "b.xdoc")).getName());
    }

    @Test
    public void apiWritesReadsAndRendersXdocZipAndPng() throws Exception {
        XDoc doc = new XDoc(SAMPLE);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        XDocIO.write(doc, zip, "zip");
        XDoc back = XDocIO.read(new ByteArrayInputStream(zip.toByteArray()), "zip");
        // Equal XML shows the zip round trip loses nothing. The write and read calls below take no
        // format name, so they must agree on a default.
        assertEquals(doc.toXml(), back.toXml());
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        XDocIO.write(back, xml);
        assertEquals(doc.toXml(), XDocIO.read(new ByteArrayInputStream(xml.toByteArray())).toXml());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        back.savePng(png);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        assertEquals(600, img.getWidth());
        assertTrue(isYellow(img.getRGB(410, 190)));
        // toImg draws the first page at the given scale
        assertEquals(300, back.toImg(0.5).getWidth());

        // a document built from the model classes
        XDoc built = new XDoc();
        built.getMeta().setAttribute("title", "Built");
        built.getPaper().setAttribute("width", "200");
        built.getPaper().setAttribute("height", "100");
        String[] margins = { "leftMargin", "topMargin", "rightMargin", "bottomMargin" };
        // With all four margins zeroed, the shape's coordinates are page pixels: the 80 by 40
        // ellipse at (10, 10) is centred at (50, 30), the pixel tested below.
        for (int i = 0; i < margins.length; i++)
            built.getPaper().setAttribute(margins[i], "0");
        Container shape = new Container("ellipse");
        shape.setAttribute("x", "10");
        shape.setAttribute("y", "10");
        shape.setAttribute("width", "80");
        shape.setAttribute("height", "40");
        shape.setAttribute("fillColor", "#ffcc00");
        built.getBody().add(shape);
        File f = tmp.newFile("built.xdoc");
        built.save(f);
        XDoc read = XDocIO.read(f);
        assertEquals("Built", read.getName());
        img = read.toImg();
        assertEquals(200, img.getWidth());
        assertTrue(isYellow(img.getRGB(50, 30)));
    }

    @Test
    public void licenceAllowsTwoConcurrentRequestsAndFailedReadsGiveTheirSlotBack() throws Exception {
        // each failing read holds a slot only while it runs
        for (int i = 0; i < 3; i++) {
            try {
                // The XML stops after <body>, so every read fails with the format message checked
                // below. Three failures exceed the two slots, so a slot kept by a failed read
                // would make a later request fail with a different error.
                XDocIO.read(new ByteArrayInputStream("<xdoc><body>".getBytes("UTF-8")), "xdoc");
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf("xdoc文档格式错误") >= 0);
            }
        }
        // Two requests take both slots, and a third must throw with a message naming the limit of
        // 2.
        XDocRequest r1 = new XDocRequest(null, null);
        XDocRequest r2 = new XDocRequest(null, null);
        try {
            new XDocRequest(null, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("2") > 0);
        } finally {
            // Releasing in finally frees both slots even if an assertion fails, and the read that
            // follows proves they are free again.
            r1.releaseSlot();
            r2.releaseSlot();
        }
        assertEquals("Quarterly", XDocIO.read(new ByteArrayInputStream(SAMPLE.getBytes("UTF-8")), "xdoc").getName());
    }

    /** A format added by the application: the document's XML in upper case. */
    public static class UpperFormat implements WriteableFormat {
        public String getName() {
            return "UP";
        }

        public void write(OutputStream out, String xml) throws Exception {
            out.write(xml.toUpperCase().getBytes("UTF-8"));
        }
    }

    @Test
    public void registeredFormatWritesAndMhtHoldsThePageAndItsImage() throws Exception {
        XDoc doc = new XDoc(SAMPLE);
        // The test expects a format registered by class name to come first in writeableNames.
        FormatRegistry.registerFormats(UpperFormat.class.getName());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The lower-case "up" reaches the format named "UP", so the lookup ignores case.
            XDocIO.write(doc, out, "up");
            assertTrue(out.toString("UTF-8").indexOf("QUARTERLY REPORT") > 0);
            assertEquals("UP", FormatRegistry.writeableNames[0]);
        } finally {
            // Registering an empty list resets the registry so the added format does not reach
            // other tests.
            FormatRegistry.registerFormats("");
        }

        ByteArrayOutputStream mht = new ByteArrayOutputStream();
        XDocIO.write(doc, mht, "mht");
        String text = mht.toString("US-ASCII");
        String[] parts = text.split("------=_NextPart_XDOC_MHT");
        // preamble, the html, one page image, the end
        assertEquals(text, 4, parts.length);
        // A part's body starts after the first blank line (CRLF CRLF) that ends its headers. The
        // MIME decoder accepts the line breaks inside the base64 text.
        String html = new String(Base64.getMimeDecoder().decode(parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4)), "UTF-8");
        assertTrue(html, html.indexOf("<img src=\"0.png\">") > 0 && html.indexOf("</html>") > 0);
        // The HTML's 0.png reference matches this part's Content-Location, which links the page
        // image into the message.
        assertTrue(parts[2].indexOf("Content-Location: file:///xdoc/0.png") > 0);
        byte[] png = Base64.getMimeDecoder().decode(parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4));
        assertEquals(600, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
    }

    /** an http URL is read in the format its content type names, else its path's extension */
    @Test
    public void urlIsReadInTheFormatOfItsContentTypeOrElseOfItsExtension() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            boolean page = ex.getRequestURI().getPath().equals("/page");
            byte[] b = (page ? "<p>Web <b>page</b></p>" : "<xdoc><body><para><span>From xdoc</span></para></body></xdoc>").getBytes("UTF-8");
            // /page is served as text/html and every other path as application/octet-stream, so
            // only /a.xdoc must fall back on its extension.
            ex.getResponseHeaders().set("Content-Type", page ? "text/html" : "application/octet-stream");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/";
            // The first section's text shows which reader ran. Parsing xdoc yields "From xdoc",
            // while the HTML reader turns the markup into the plain text "Web page".
            assertEquals("From xdoc", XDocIO.read(base + "a.xdoc").getDocData().sections.get(0).toString());
            assertEquals("Web page", XDocIO.read(base + "page").getDocData().sections.get(0).toString());
        } finally {
            // Stopping in finally frees the port even after a failure.
            server.stop(0);
        }
    }
}
