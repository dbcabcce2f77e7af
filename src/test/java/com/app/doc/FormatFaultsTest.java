/*
 * Builds a two-page sample from FormatSample's XML, writes it through XDocIO into many output
 * formats, and checks the written bytes, the zip entries or the re-read document model for content
 * that each writer or reader must keep. write() always names its output faults.<format> in the
 * temporary root, whatever the source file is called, so a later write of the same format replaces
 * the earlier one. Readers are checked through DocData, whose first section is a paragraph Group
 * whose children are TextRun2 runs or Box elements. One test runs XDocIO's main method in a
 * separate JVM to check that the process ends.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.xdoc.XDocIO;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Writers that failed or never ended, and readers that lost content. */
public class FormatFaultsTest {

    /**
     * JUnit makes a new folder for each test method, so files named faults.* never carry over from
     * one test to another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The sample with a second page: a span without a font name, a table in a paragraph, a chart. */
    private File sample() throws Exception {
        File src = new File(tmp.getRoot(), "faults.xdoc");
        // The extra content goes in just before " </body>" with exactly one leading space; if
        // FormatSample.xml() lacked that text, replace would change nothing and the sample would
        // keep one page. Each &#10; in the chart data is a newline, so the chart reads the rows
        // NAME,V then a,1 then b,3.
        Files.write(src.toPath(), FormatSample.xml().replace(" </body>",
            "  <para pageBreak=\"true\"><span fontName=\"\">Second page</span></para>\n"
            + "  <para><table2 columnWidths=\"100,80\" rowHeights=\"24\"><cell><para><span>Inline</span></para></cell>"
            + "<cell col=\"1\"><para><span>Cell</span></para></cell></table2></para>\n"
            + "  <chart name=\"c1\" x=\"50\" y=\"300\" width=\"200\" height=\"150\" data=\"NAME,V&#10;a,1&#10;b,3\" valueField=\"V\"/>\n"
            + " </body>").getBytes("UTF-8"));
        return src;
    }

    private String write(File src, String format) throws Exception {
        // Only the extension differs between calls, so the path is what selects the writer.
        File out = new File(tmp.getRoot(), "faults." + format);
        XDocIO.write(XDocIO.read(src.getPath()), out.getPath());
        // ISO-8859-1 maps each byte to one char, so binary output such as emf or xls can be
        // searched as text, and string offsets equal byte offsets.
        return new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty strings, so pieces minus one equals the match count
        // even when a match ends the text: "a showpage b showpage" splits into three pieces,
        // giving 2. part is a regular expression, so it must contain only characters that match
        // themselves.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void dhtmLetsXDocIOEnd() throws Exception {
        File out = new File(tmp.getRoot(), "faults.dhtm");
        // Runs XDocIO's main with this test's class path in a separate JVM, so a writer that never
        // ends cannot hang the test JVM. Output and errors go to a log file, so an unread pipe
        // cannot block the child.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "com.hg.xdoc.XDocIO", sample().getPath(), out.getPath()).directory(tmp.getRoot())
            .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "log")).start();
        // waitFor returns false if 60 seconds pass first. destroyForcibly follows either way, so
        // the child never outlives the test.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue("XDocIO still running after writing dhtm", ended);
        // The file must also have content, so a process that ends without writing still fails.
        assertTrue(out.length() > 0);
    }

    @Test
    public void vectorAndXamlWritersFinishEveryPage() throws Exception {
        File src = sample();
        String xaml = write(src, "xaml");
        // Both cells of the table nested in a paragraph must come out as TextBlock text.
        assertTrue(xaml, xaml.indexOf(">Inline</TextBlock>") > 0 && xaml.indexOf(">Cell</TextBlock>") > 0);
        assertTrue(write(src, "svg").indexOf(">Quarterly report</text>") > 0);
        // An EMF header holds its signature " EMF" at bytes 40 to 43.
        assertEquals(" EMF", write(src, "emf").substring(40, 44));
        // each page of the document prints: two pages, two showpage
        String ps = write(src, "ps");
        assertEquals(2, count(ps, "%%Page: "));
        assertEquals(2, count(ps, "showpage"));
        // An eps holds one page, so exactly one showpage is expected even for this two-page
        // sample.
        assertEquals(1, count(write(src, "eps"), "showpage"));
    }

    @Test
    public void epubStoresMimetypeFirstWithAnIdentifierAndPicturesOfTheElements() throws Exception {
        write(sample(), "epub");
        ZipFile zip = new ZipFile(new File(tmp.getRoot(), "faults.epub"));
        // entries() follows the order of the central directory, and EPUB readers expect mimetype
        // as the first entry, stored without compression.
        ZipEntry first = (ZipEntry) zip.entries().nextElement();
        assertEquals("mimetype", first.getName());
        assertEquals(ZipEntry.STORED, first.getMethod());
        String opf = new String(zip.getInputStream(zip.getEntry("OPS/fb.opf")).readAllBytes(), "UTF-8");
        // The identifier must be one or more word characters, so an empty element fails the match.
        assertTrue(opf, opf.matches("(?s).*<dc:identifier id=\"PrimaryID\">\\w+</dc:identifier>.*"));
        // the inline table, then the body's table, ellipse, image and chart
        String chapter = new String(zip.getInputStream(zip.getEntry("OPS/c0.html")).readAllBytes(), "UTF-8");
        assertEquals(chapter, 5, count(chapter, "<img "));
        // The picture file must be present in the archive, not only referenced from the chapter.
        assertTrue(zip.getEntry("OPS/images/img4.png") != null);
        zip.close();
    }

    @Test
    public void csvAndHtmReadersKeepTheirContent() throws Exception {
        File csv = new File(tmp.getRoot(), "data.csv");
        Files.write(csv.toPath(), "Region,Total\nNorth,4711\n".getBytes("UTF-8"));
        // Commas become tabs and each record ends its own line. Folding \r\n to \n makes the check
        // independent of the line separator.
        assertEquals("Region\tTotal\nNorth\t4711\n", write(csv, "txt").replace("\r\n", "\n"));

        File htm = new File(tmp.getRoot(), "page.htm");
        Files.write(htm.toPath(), "<html><body><p>\n  about <b>Okapi</b> and <i>zebra</i> <b>too</b>\n</p></body></html>".getBytes("UTF-8"));
        DocData doc = XDocIO.read(htm.getPath()).getDocData();
        Group para = (Group) doc.sections.get(0);
        // The newline and indentation around the text are dropped, and the spaces between inline
        // tags are kept single.
        assertEquals("about Okapi and zebra too", para.toString());
        List runs = para.children;
        for (int i = 0; i < runs.size(); i++) {
            TextRun2 run = (TextRun2) runs.get(i);
            // Every run needs a font name, including runs outside b and i.
            assertTrue(run.font.getName().length() > 0);
            // Only the runs Okapi and too, inside b, are bold, and only zebra is italic. The run
            // text is the assertion message.
            assertEquals(run.text, run.text.equals("Okapi") || run.text.equals("too"), run.font.isBold());
            assertEquals(run.text, run.text.equals("zebra"), run.font.isItalic());
        }
        // spaces inside an inline tag's ends stay
        Files.write(htm.toPath(), "<p>Alpha<span> beta </span>Gamma <span>Italic words </span><span>then plain, </span><b>bold</b></p>".getBytes("UTF-8"));
        // Spaces at the edges of a span survive: " beta " separates Alpha from Gamma, and "then
        // plain, " keeps its space before bold.
        assertEquals("Alpha beta Gamma Italic words then plain, bold", XDocIO.read(htm.getPath()).getDocData().sections.get(0).toString());
    }

    /** htm: a secure link keeps its address, a width in percent is that share of the page, and a page framing itself is read. */
    @Test
    public void htmReaderResolvesLinksPercentWidthsAndFrames() throws Exception {
        File htm = new File(tmp.getRoot(), "self.htm");
        // The iframe names this same file, so the page frames itself, and read must still return.
        Files.write(htm.toPath(), ("<html><body><p><a href='https://example.org/x'>x</a><input style='width:50%;height:20px'/></p>"
                + "<iframe src='self.htm'></iframe></body></html>").getBytes("UTF-8"));
        DocData doc = XDocIO.read(htm.getPath()).getDocData();
        Group para = (Group) doc.sections.get(0);
        // The anchor becomes the first run's link with the https address unchanged.
        assertEquals("https://example.org/x", ((TextRun2) para.children.get(0)).link);
        // width:50% is half the page width in integer division, so a page 595 wide gives a Box
        // width of 297.
        assertEquals(doc.getPageLayout().getPageWidth() / 2, ((Box) para.children.get(1)).width);
    }

    /** A file URL reads the file it names, with a space in its path or its %20 escape */
    @Test
    public void fileUrlsWithASpaceReadTheirFile() throws Exception {
        File htm = new File(tmp.getRoot(), "a b.htm");
        Files.write(htm.toPath(), "<html><body><p>x</p></body></html>".getBytes("UTF-8"));
        // The name contains a space. toURI() escapes it as %20, while "file:" plus getPath() keeps
        // the raw space, and both forms must read the one paragraph.
        assertEquals(1, XDocIO.read(htm.toURI().toString()).getDocData().sections.size());
        assertEquals(1, XDocIO.read("file:" + htm.getPath()).getDocData().sections.size());
    }

    /** An empty cell is empty, each row of each page a line */
    @Test
    public void csvAndXlsWriteEmptyCellsEmptyAndEachRowOnItsLine() throws Exception {
        File src = new File(tmp.getRoot(), "pages.xdoc");
        // The first cell is named emptyCell and holds an empty span. Its name must not appear in
        // csv or xls output in place of the empty value.
        Files.write(src.toPath(), ("<xdoc><body><para><span>First</span></para><table2 x='10' y='200' columnWidths='100,100' rowHeights='24'>"
            + "<cell name='emptyCell'><para><span></span></para></cell><cell col='1'><para><span>B</span></para></cell></table2>"
            + "<para pageBreak='true'><span>Page two heading</span></para></body></xdoc>").getBytes("UTF-8"));
        String csv = write(src, "csv");
        assertTrue(csv, csv.indexOf("emptyCell") < 0);
        // The second page's heading starts a new line and is followed by a comma.
        assertTrue(csv, csv.indexOf("\nPage two heading,") > 0);
        assertTrue(write(src, "xls").indexOf("emptyCell") < 0);
    }

    /** A shape's picture in xls is filled and outlined, a shape in ppt keeps its size */
    @Test
    public void xlsPictureAndPptShapeKeepTheShape() throws Exception {
        File src = new File(tmp.getRoot(), "shape.xdoc");
        // A green ellipse 120 by 60 with a black outline.
        Files.write(src.toPath(), "<xdoc><body><ellipse x='200' y='100' width='120' height='60' fillColor='#00ff00' strokeColor='#000000'/></body></xdoc>"
            .getBytes("UTF-8"));
        write(src, "xls");
        // write saved the file as faults.xls, not shape.xls.
        HSSFWorkbook xls = new HSSFWorkbook(new FileInputStream(new File(tmp.getRoot(), "faults.xls")));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(((HSSFPictureData) xls.getAllPictures().get(0)).getData()));
        // For a 120 by 60 picture, (60, 30) is the centre, so it must be the opaque green fill,
        // and (60, 0) lies on the top edge, so it must be the black outline.
        assertEquals(0xff00ff00, img.getRGB(60, 30));
        assertEquals(0xff000000, img.getRGB(60, 0));
        write(src, "ppt");
        SlideShow ppt = new SlideShow(new HSLFSlideShow(new FileInputStream(new File(tmp.getRoot(), "faults.ppt"))));
        List sizes = new ArrayList();
        // The slide may hold other shapes, so the test only requires that one of them be sized 120
        // by 60; Dimension compares width and height.
        Shape[] shapes = ppt.getSlides()[0].getShapes();
        for (int i = 0; i < shapes.length; i++)
            sizes.add(shapes[i].getAnchor().getSize());
        assertTrue(sizes.toString(), sizes.contains(new Dimension(120, 60)));
    }
}
