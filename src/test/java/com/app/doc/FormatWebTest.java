/*
 * Writes the FormatSample document as htm, dhtm, mht, xaml, csv, txt and epub, then reads each
 * output back with HtmlCleaner, dom4j or plain string work. The checks cover the text, the table
 * cells, and the image or shape. Every format except epub goes through text, which writes the
 * sample into the temporary folder via FormatSample.write and decodes the file as UTF-8. The mht
 * and epub checks also take the output apart: MIME parts split on their boundary, and zip entries
 * found through container.xml and the package file.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Web, XML and text formats written from the sample, opened by an HTML/XML parser or as text. */
public class FormatWebTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call writes the output file again before reading it, so the repeated text("csv") calls
     * below each run a fresh export.
     */
    private String text(String format) throws Exception {
        return new String(Files.readAllBytes(FormatSample.write(tmp.getRoot(), format).toPath()), "UTF-8");
    }

    @Test
    public void htmlFormsHoldTheTextTheTableAndTheImage() throws Exception {
        TagNode htm = new HtmlCleaner().clean(text("htm"));
        assertEquals("Round trip", htm.findElementByName("title", true).getText().toString());
        FormatSample.assertContainsAll(htm.findElementByName("h1", true).getText().toString(), new String[] {"Quarterly report"});
        // There must be exactly four td elements, and in document order they must match CELLS, so
        // the html table keeps row-major order.
        Object[] tds = htm.getElementsByName("td", true);
        assertEquals(4, tds.length);
        for (int i = 0; i < 4; i++)
            assertEquals(FormatSample.CELLS[i], ((TagNode) tds[i]).getText().toString().trim());
        // The image is expected inline as a PNG data URI rather than as a separate file.
        assertTrue(htm.findElementByName("img", true).getAttributeByName("src").startsWith("data:image/png;base64,"));

        // dhtm: every element positioned on the page box
        String dhtm = new HtmlCleaner().clean(text("dhtm")).getText().toString();
        FormatSample.assertContainsAll(dhtm, new String[] {"Quarterly report", "Sales rose by 12% in the north", "Region", "Total", "North", "4711"});

        // mht: an html part pointing at the page picture, in base64
        String mht = text("mht");
        // Splitting on the boundary puts the headers before the first boundary in parts[0], the
        // html part in parts[1] and the page picture in parts[2].
        String[] parts = mht.split("------=_NextPart_XDOC_MHT");
        // The html part's body is base64; the MIME decoder accepts the line breaks inside it.
        String html = new String(Base64.getMimeDecoder().decode(body(parts[1])), "UTF-8");
        assertTrue(html.indexOf("0.png") > 0);
        assertTrue(parts[2].indexOf("Content-Location: file:///xdoc/0.png") > 0);
        BufferedImage page = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(body(parts[2]))));
        // The decoded page picture must be yellow at (410, 190), a point the test expects inside
        // the filled ellipse, as judged by FormatPdfTest.yellow.
        assertTrue(FormatPdfTest.yellow(page.getRGB(410, 190)));
    }

    /** htm writes a numbered paragraph's text once */
    @Test
    public void htmlWritesANumberedParagraphOnce() throws Exception {
        // The order attribute makes the paragraph numbered; the checks below require its text once
        // only, with the first and last index equal and greater than 0.
        File src = new File(tmp.getRoot(), "list.xdoc");
        Files.write(src.toPath(), "<xdoc><body><para order=\"1\"><span>First item</span></para></body></xdoc>".getBytes("UTF-8"));
        File out = new File(tmp.getRoot(), "list.htm");
        com.hg.xdoc.XDocIO.write(com.hg.xdoc.XDocIO.read(src.getPath()), out.getPath());
        String htm = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(htm.indexOf("First item") > 0);
        assertEquals(htm.indexOf("First item"), htm.lastIndexOf("First item"));
    }

    /**
     * A MIME part's body is everything after the first blank line (CRLF CRLF), trimmed; the +4
     * skips the separator itself.
     */
    private static String body(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4).trim();
    }

    @Test
    public void xamlCsvAndTextHoldTheTextAndTheTable() throws Exception {
        // The XML is parsed from the string, and the local-name() XPath below matches TextBlock
        // whatever namespace XAML puts it in.
        Document xaml = new SAXReader().read(new java.io.StringReader(text("xaml")));
        StringBuffer blocks = new StringBuffer();
        List nodes = xaml.selectNodes("//*[local-name()='TextBlock']");
        for (int i = 0; i < nodes.size(); i++)
            blocks.append(((Element) nodes.get(i)).getText()).append('|');
        // The text of every TextBlock joined with |, in document order: the heading, the
        // paragraph, then the four cells row by row.
        assertEquals("Quarterly report|Sales rose by 12% in the north|Region|Total|North|4711|", blocks.toString());
        Element ellipse = (Element) xaml.selectSingleNode("//*[local-name()='Ellipse']");
        assertEquals("#ffcc00", ellipse.attributeValue("Fill"));

        // csv: the table cells keep their neighbours, the paragraphs come first
        String[] rows = text("csv").split("\r?\n");
        int region = -1;
        for (int i = 0; i < rows.length; i++)
            if (rows[i].indexOf("Region,Total") >= 0) region = i;
        assertTrue(text("csv"), region > 0);
        // North,4711 may come one to three lines after the header row, which tolerates blank or
        // filler lines between the table's rows.
        assertTrue(rows[region + 1].indexOf("North,4711") >= 0 || rows[region + 2].indexOf("North,4711") >= 0
            || rows[region + 3].indexOf("North,4711") >= 0);
        assertTrue(text("csv").indexOf("Quarterly report") >= 0);

        // The txt export is compared exactly: one paragraph per line, then the table rows with
        // tab-separated cells; CRLF is turned into LF so the line separator does not matter.
        assertEquals("Quarterly report\nSales rose by 12% in the north\nRegion\tTotal\nNorth\t4711\n",
            text("txt").replace("\r\n", "\n"));
    }

    @Test
    public void epubIsABookWithContainerPackageAndChapters() throws Exception {
        // EPUB needs the mimetype entry first in the zip, holding exactly application/epub+zip in
        // ASCII.
        File epub = FormatSample.write(tmp.getRoot(), "epub");
        ZipFile zip = new ZipFile(epub);
        Enumeration entries = zip.entries();
        ZipEntry first = (ZipEntry) entries.nextElement();
        assertEquals("mimetype", first.getName());
        assertEquals("application/epub+zip", new String(read(zip, first), "US-ASCII"));
        Document container = new SAXReader().read(new ByteArrayInputStream(read(zip, zip.getEntry("META-INF/container.xml"))));
        // The package file's path comes from the rootfile's full-path attribute in container.xml
        // rather than being assumed.
        String opfPath = ((Element) container.selectSingleNode("//*[local-name()='rootfile']")).attributeValue("full-path");
        Document opf = new SAXReader().read(new ByteArrayInputStream(read(zip, zip.getEntry(opfPath))));
        List spine = opf.selectNodes("//*[local-name()='itemref']");
        // The spine must list at least one itemref; the first chapter is then read by its fixed
        // name OPS/c0.html.
        assertTrue(spine.size() >= 1);
        String chapter = new String(read(zip, zip.getEntry("OPS/c0.html")), "UTF-8");
        zip.close();
        // This resolver returns an empty source for every external entity, such as the XHTML DTD,
        // so parsing the chapter fetches nothing from the network.
        SAXReader offline = new SAXReader();
        offline.setEntityResolver(new org.xml.sax.EntityResolver() {
            public org.xml.sax.InputSource resolveEntity(String publicId, String systemId) {
                return new org.xml.sax.InputSource(new java.io.StringReader(""));
            }
        });
        Document xhtml = offline.read(new ByteArrayInputStream(chapter.getBytes("UTF-8")));
        FormatSample.assertContainsAll(xhtml.getRootElement().getStringValue(), new String[] {"Quarterly report", "Sales rose by 12% in the north"});
    }

    /**
     * Reads a whole zip entry into memory; InputStream.readAllBytes requires Java 9 or later.
     */
    private static byte[] read(ZipFile zip, ZipEntry e) throws Exception {
        return zip.getInputStream(e).readAllBytes();
    }
}
