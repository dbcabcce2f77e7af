/*
 * Writes the sample to PDF and to the FreeHEP vector formats and checks each file with an
 * independent reader. The PDF is read twice: by a PDF reader for its page count, title and page
 * size, and by a renderer whose image is probed with yellow and dark at fixed points. The same
 * helpers serve FormatImageArchiveTest's raster images. svg must keep its text as XML text
 * elements, while ps, eps, emf and swf are checked by their header or marker bytes. A last test
 * finds the underline and strike-through lines as long horizontal dark runs in the rendered PDF.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XDocIO;
import com.lowagie.text.pdf.PdfReader;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PDF and the other vector formats (FreeHEP): written from the sample, opened by a reader. */
public class FormatPdfTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Accepts a range around the ellipse's ffcc00 (r 255, g 204, b 0) so that rendering and lossy
     * image formats may shift it a little; 0xffcc00 itself passes.
     */
    static boolean yellow(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        return r > 230 && g > 180 && g < 230 && b < 60;
    }

    /**
     * Counts the pixels in [x0,x1)×[y0,y1) whose blue byte is below 100. Only blue is tested, so
     * black text counts, and so does any colour low in blue.
     */
    static int dark(BufferedImage img, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((img.getRGB(x, y) & 0xff) < 100) n++;
        return n;
    }

    @Test
    public void pdfHasThePageTitleTextTableAndShapeAndReadsBackAsPageImages() throws Exception {
        File pdf = FormatSample.write(tmp.getRoot(), "pdf");
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        // The title comes from the PDF document info dictionary.
        assertEquals("Round trip", reader.getInfo().get("Title"));
        // 600 x 800 document units at 96 dpi are 450 x 600 points
        assertEquals(450, (int) reader.getPageSize(1).getWidth());
        reader.close();

        // the glyphs are drawn as outlines (createGraphicsShapes): see them on the rendered page
        PDFFile file = new PDFFile(ByteBuffer.wrap(Files.readAllBytes(pdf.toPath())));
        PDFPage page = file.getPage(1);
        // The 450x600-point page is rendered at 600x800 pixels, back to one pixel per document
        // unit, so the probe points match those of the image-format test.
        BufferedImage img = toRgb(page.getImage(600, 800, new Rectangle(0, 0, 450, 600), null, true, true));
        assertTrue(yellow(img.getRGB(410, 190)));                 // the ellipse
        assertTrue(dark(img, 200, 40, 400, 70) > 100);            // the heading
        assertTrue(dark(img, 100, 160, 150, 180) > 20);           // "Region" in the table
        assertTrue(dark(img, 200, 185, 240, 205) > 20);           // "4711"
        // The probe point lies on the embedded image, which must not be white.
        assertTrue((img.getRGB(492, 166) & 0xffffff) != 0xffffff); // the image

        // read back: PdfImporter makes one section per page holding the page as an image
        DocData back = XDocIO.read(pdf.getPath()).getDocData();
        // The PDF importer copies the title and makes one section per page. Its first child is an
        // image whose source carries base64 data after the first comma.
        assertEquals("Round trip", back.getAttr("title"));
        assertEquals(1, back.sections.size());
        ImageNode pageImage = (ImageNode) ((Group) back.sections.get(0)).children.get(0);
        String data = pageImage.source.substring(pageImage.source.indexOf(',') + 1);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
        // The importer's page image is 598 pixels wide, so its yellow probe sits at (408,189), not
        // (410,190).
        assertEquals(598, read.getWidth());
        assertTrue(yellow(read.getRGB(408, 189)));
    }

    /**
     * Always 600x800; a smaller rendered image leaves the rest black, since a new TYPE_INT_RGB
     * image starts at zero.
     */
    private static BufferedImage toRgb(java.awt.Image image) {
        BufferedImage img = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().drawImage(image, 0, 0, null);
        return img;
    }

    @Test
    public void vectorFormatsCarryTheTextAndShapes() throws Exception {
        // svg: the text stays text (a viewer's XML parser finds the table cells)
        String svg = new String(Files.readAllBytes(FormatSample.write(tmp.getRoot(), "svg").toPath()), "UTF-8");
        // Parses the svg and joins the trimmed text of every text element with '|'. This shows the
        // texts are text nodes, not drawn outlines.
        org.dom4j.Document dom = new org.dom4j.io.SAXReader().read(new java.io.StringReader(svg));
        StringBuffer texts = new StringBuffer();
        for (java.util.Iterator it = dom.getRootElement().selectNodes("//*[local-name()='text']").iterator(); it.hasNext();)
            texts.append(((org.dom4j.Element) it.next()).getTextTrim()).append('|');
        FormatSample.assertContainsAll(texts.toString(), new String[] {"Quarterly report", "Region", "Total", "North", "4711"});
        // The ellipse's fill colour must appear in the svg as the hex ffcc00.
        assertTrue(svg.indexOf("ffcc00") > 0);

        // ps holds a page; eps is the single-page PostScript form
        String ps = new String(Files.readAllBytes(FormatSample.write(tmp.getRoot(), "ps").toPath()), "ISO-8859-1");
        // ps and eps both start with the PostScript header. ps must contain a %%Page: comment, and
        // eps must end its content with %%EOF.
        assertTrue(ps.startsWith("%!PS-Adobe-3.0"));
        assertTrue(ps.indexOf("%%Page:") > 0);
        String eps = new String(Files.readAllBytes(FormatSample.write(tmp.getRoot(), "eps").toPath()), "ISO-8859-1");
        assertTrue(eps.startsWith("%!PS-Adobe-3.0"));
        assertTrue(eps.indexOf("%%EOF") > 0);

        byte[] emf = Files.readAllBytes(FormatSample.write(tmp.getRoot(), "emf").toPath());
        // An EMF header record carries the signature " EMF" at byte offset 40. An SWF file starts
        // with F or C followed by "WS", so bytes 1–2 are checked.
        assertEquals(" EMF", new String(emf, 40, 4, "ISO-8859-1"));
        byte[] swf = Files.readAllBytes(FormatSample.write(tmp.getRoot(), "swf").toPath());
        assertEquals("WS", new String(swf, 1, 2, "ISO-8859-1"));
    }

    @Test
    public void underlineAndStrikeThroughShowInPdfAndSvg() throws Exception {
        // Two 24-point spans, one underlined and one struck, so that each draws a horizontal line
        // wider than 50 pixels.
        File src = new File(tmp.getRoot(), "lines.xdoc");
        Files.write(src.toPath(), ("<xdoc version=\"1.0\"><paper width=\"600\" height=\"800\"/><body><para>"
            + "<span fontSize=\"24\" underline=\"1\">Under line</span><span fontSize=\"24\" strike=\"true\">struck</span>"
            + "</para></body></xdoc>").getBytes("UTF-8"));
        com.hg.xdoc.XDoc xdoc = XDocIO.read(src.getPath());
        File pdf = new File(tmp.getRoot(), "lines.pdf"), svg = new File(tmp.getRoot(), "lines.svg");
        XDocIO.write(xdoc, pdf.getPath());
        XDocIO.write(xdoc, svg.getPath());
        // the rows of the page holding a dark run as long as a word: the underline and, above it, the strike-through
        PDFPage page = new PDFFile(ByteBuffer.wrap(Files.readAllBytes(pdf.toPath()))).getPage(1);
        BufferedImage img = toRgb(page.getImage(600, 800, new Rectangle(0, 0, 450, 600), null, true, true));
        // For each of the top 200 rows, counts consecutive pixels whose blue byte is below 200. A
        // row where a run reaches exactly 50 holds a long horizontal line, and the first and last
        // such rows are recorded. Glyph outlines rarely give such runs.
        int first = -1, last = -1;
        for (int y = 0; y < 200; y++)
            for (int x = 0, run = 0; x < 600; x++)
                if ((run = (img.getRGB(x, y) & 0xff) < 200 ? run + 1 : 0) == 50) {
                    last = y;
                    first = first < 0 ? y : first;
                }
        // The first and last rows must be more than 5 apart: the strike-through above and the
        // underline below.
        assertTrue(first + ".." + last, first >= 0 && last - first > 5);
        // svg: the text and the two lines as filled paths
        assertEquals(2, new String(Files.readAllBytes(svg.toPath()), "UTF-8").split("<path").length - 1);
    }
}
