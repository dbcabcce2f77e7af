/*
 * Checks that the native XML document format reads and writes without loss. sampleXml builds a
 * hand-written document with metadata, paper, a parameter, two paragraphs, a table, an ellipse and
 * an embedded PNG from pngSource. assertSample checks each of those parts on the model that
 * DocXml.load or parse returns. The round-trip test loads that text, saves it as XML and as a zip,
 * and compares the toXml output of every copy, so an attribute dropped or added on save shows up
 * as a text difference. Further tests cover the reader's error messages, expressions and unknown
 * elements kept as written, and the built-in documents and configuration files.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.util.HgException;
import com.hg.xdoc.XDocIO;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The native format through its reader and writer: a document with text, a table, a shape and an
 * image, as XML and in the zip form; malformed input; the built-in templates.
 */
public class DocXmlTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so fixed names such as a.xdoc
     * and b.xdoc never meet a file from another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A small PNG as the format stores images: "BASE64:" and the bytes. */
    static String pngSource() throws Exception {
        // A 4x3 black image with one red pixel at (1,1). assertSample decodes the stored image and
        // checks that pixel, so any change to the stored bytes shows.
        BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        // The prefix is 7 characters long, which is why assertSample strips the stored value with
        // substring(7) before decoding.
        return "BASE64:" + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The test document, written by hand as a user of the format would. */
    static String sampleXml() throws Exception {
        // The &#10; references in the link and sql attributes come through as real newlines, where
        // a literal line break in an attribute would be normalised to a space by the XML parser.
        // The newline and tab inside the t4 span are element content and are kept as they are. The
        // cells are written row by row, so c11 is the fourth child of the table.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<xdoc version=\"1.0\">\n"
            + " <meta title=\"Round trip\" author=\"WP1\"/>\n"
            + " <paper width=\"600\" height=\"800\" topMargin=\"40\" leftMargin=\"50\" rightMargin=\"50\" bottomMargin=\"40\"/>\n"
            + " <param name=\"region\" caption=\"Region\" value=\"North\"/>\n"
            + " <body>\n"
            + "  <para name=\"p1\" align=\"center\" level=\"1\"><span name=\"t1\" fontSize=\"20\" bold=\"true\" color=\"#1f497d\">Quarterly report</span></para>\n"
            + "  <para name=\"p2\"><span name=\"t2\">Sales rose by </span><span name=\"t3\" italic=\"true\" underline=\"1\">12%</span>"
            + "<span name=\"t4\" link=\"http://example.org/a&#10;_blank\"> in the north.\nSecond line\twith a tab</span></para>\n"
            + "  <table2 name=\"grid\" x=\"50\" y=\"120\" columnWidths=\"100,80\" rowHeights=\"24,24\">\n"
            + "   <cell name=\"c00\" row=\"0\" col=\"0\" fillColor=\"#dddddd\"><para name=\"cp1\"><span name=\"ct1\">Region</span></para></cell>\n"
            + "   <cell name=\"c01\" row=\"0\" col=\"1\"><para name=\"cp2\"><span name=\"ct2\">Total</span></para></cell>\n"
            + "   <cell name=\"c10\" row=\"1\" col=\"0\"><para name=\"cp3\"><span name=\"ct3\">North</span></para></cell>\n"
            + "   <cell name=\"c11\" row=\"1\" col=\"1\" sql=\"select count(*) from t&#10;where a = 1\"><para name=\"cp4\"><span name=\"ct4\">12</span></para></cell>\n"
            + "  </table2>\n"
            + "  <ellipse name=\"shape1\" x=\"300\" y=\"120\" width=\"120\" height=\"60\" fillColor=\"#ffcc00\" strokeColor=\"#000000\" strokeWidth=\"2\"/>\n"
            + "  <img name=\"logo\" x=\"440\" y=\"120\" width=\"16\" height=\"12\" src=\"" + pngSource() + "\"/>\n"
            + " </body>\n"
            + "</xdoc>\n";
    }

    /**
     * The text is encoded as UTF-8 explicitly so the bytes match the encoding named in the XML
     * declaration, whatever the platform default is.
     */
    static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Every part of the sample, checked on a document read back. */
    static void assertSample(DocData doc) throws Exception {
        assertEquals("Round trip", doc.getTitle());
        assertEquals("WP1", doc.getAttr("author"));
        assertEquals(600, doc.getPageContext().width);
        assertEquals(50, doc.getPageContext().getLeftMargin());
        // title holds "North", which is the value attribute in the sample, not the caption.
        assertEquals("region", ((ParamItem) doc.defaults.get(0)).key);
        assertEquals("North", ((ParamItem) doc.defaults.get(0)).title);

        // Only the two para elements count as sections. The table, ellipse and image go to
        // bodyElements (three of them below), each list in document order.
        assertEquals(2, doc.sections.size());
        Group title = (Group) doc.sections.get(0);
        assertEquals("center", title.align);
        assertEquals(1, title.level);
        TextRun2 t1 = (TextRun2) title.children.get(0);
        assertEquals("Quarterly report", t1.text);
        assertEquals(20, t1.font.getSize());
        assertTrue(t1.font.isBold());
        assertEquals(new Color(0x1f497d), t1.color);
        Group p2 = (Group) doc.sections.get(1);
        // toString joins the runs' text with no separator, so the three spans read as one string
        // with their newline and tab intact.
        assertEquals("Sales rose by 12% in the north.\nSecond line\twith a tab", p2.toString());
        assertTrue(((TextRun2) p2.children.get(1)).font.isItalic());
        // underline="1" is read as the integer 1, not as a boolean.
        assertEquals(1, ((TextRun2) p2.children.get(1)).underline);
        assertEquals("http://example.org/a\n_blank", ((TextRun2) p2.children.get(2)).link);

        assertEquals(3, doc.bodyElements.size());
        Sheet grid = (Sheet) doc.bodyElements.get(0);
        assertEquals("100,80", grid.columnWidths);
        assertEquals(4, grid.children.size());
        // Index 3 is c11 because the cells keep their written order. gridRow and gridCol come from
        // the row and col attributes.
        Cell c11 = (Cell) grid.children.get(3);
        assertEquals(1, c11.gridRow);
        assertEquals(1, c11.gridCol);
        assertEquals("12", ((Group) c11.children.get(0)).toString());
        assertEquals("select count(*) from t\nwhere a = 1", c11.sql);
        assertEquals(new Color(0xdddddd), ((Cell) grid.children.get(0)).fillColor);

        BoxElement shape = (BoxElement) doc.bodyElements.get(1);
        assertEquals("shape1", shape.name);
        assertEquals(300, shape.x);
        assertEquals(60, shape.height);
        assertEquals(new Color(0xffcc00), shape.fillColor);
        assertEquals(2f, shape.strokeWidth, 0);

        ImageNode img = (ImageNode) doc.bodyElements.get(2);
        // The expected value is a second call to pngSource, so the text only matches if ImageIO
        // encodes the same image to the same bytes on both calls.
        assertEquals(pngSource(), img.source);
        // Masking with 0xffffff drops the alpha byte that getRGB includes, leaving 0xff0000 for
        // the red pixel.
        BufferedImage decoded = ImageIO.read(new java.io.ByteArrayInputStream(
            Base64.getDecoder().decode(img.source.substring(7))));
        assertEquals(0xff0000, decoded.getRGB(1, 1) & 0xffffff);
    }

    @Test
    public void documentWithTextTableShapeAndImageSurvivesXmlAndZip() throws Exception {
        // Load the hand-written file, save it to b, then load b again; both models must pass
        // assertSample.
        File a = write(tmp.newFile("a.xdoc"), sampleXml());
        DocData doc = DocXml.load(a.getPath());
        assertSample(doc);

        // A plain File rather than newFile, because save creates it; the .xdoc name selects the
        // XML form.
        File b = new File(tmp.getRoot(), "b.xdoc");
        DocXml.save(doc, b.getPath());
        DocData back = DocXml.load(b.getPath());
        assertSample(back);
        // a second save writes the same text: nothing was lost or added
        assertEquals(DocXml.toXml(doc), DocXml.toXml(back));

        File zip = new File(tmp.getRoot(), "c.zip");
        // The .zip extension selects the zip form. Its first entry must be DocXml.ZIP_ENTRY, and
        // loading the zip must give a model whose XML matches the original's.
        DocXml.save(back, zip.getPath());
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        ZipEntry first = zin.getNextEntry();
        // Only the first entry's name is needed, so the stream is closed before reading any data.
        zin.close();
        assertEquals(DocXml.ZIP_ENTRY, first.getName());
        DocData fromZip = DocXml.load(zip.getPath());
        assertSample(fromZip);
        assertEquals(DocXml.toXml(doc), DocXml.toXml(fromZip));
    }

    /** text holding a form feed saves as an .xdoc that reopens */
    @Test
    public void charactersThatXmlDoesNotAllowAreLeftOutOfTheSavedFile() throws Exception {
        // The second line starts with a form feed, which XML 1.0 does not allow. After a .txt to
        // .xdoc write and a reload, the second section reads just "b", so the character was
        // dropped and the file still parses.
        File txt = write(tmp.newFile("ff.txt"), "a\n\fb\n");
        File xdoc = new File(tmp.getRoot(), "ff.xdoc");
        XDocIO.write(XDocIO.read(txt.getPath()), xdoc.getPath());
        assertEquals("b", DocXml.load(xdoc.getPath()).sections.get(1).toString());
    }

    /**
     * Returns the message of the HgException thrown by DocXml.parse. fail throws if parsing
     * succeeds, so the return null only satisfies the compiler.
     */
    private static String readError(String xml) {
        try {
            DocXml.parse(xml);
        } catch (HgException e) {
            return e.getMessage();
        }
        fail("no error for " + xml);
        return null;
    }

    @Test
    public void malformedInputGivesTheReadersMessage() throws Exception {
        String cut = readError("<xdoc version=\"1.0\"><body><para><span>text</span>");
        assertTrue(cut, cut.startsWith("xdoc文档格式错误: "));
        assertTrue(cut, cut.indexOf("第1行") > 0);
        // An empty string also fails in the parser and carries the same message prefix.
        assertTrue(readError("").startsWith("xdoc文档格式错误: "));
        // A wrong root, an unknown child of the root and a span directly in body each get a fixed
        // message, which is compared whole.
        assertEquals("xdoc文档格式错误: 根元素是<html>, 应为<xdoc>",
            readError("<html><body/></html>"));
        assertEquals("xdoc文档格式错误: 未知部分<bodyy>",
            readError("<xdoc><bodyy/></xdoc>"));
        assertEquals("xdoc文档格式错误: <span>应在段落(<para>)中, 不能直接在<body>中",
            readError("<xdoc><body><span>loose text</span></body></xdoc>"));
        // parts may be left out: their defaults stand
        DocData empty = DocXml.parse("<xdoc/>");
        // Both lists are empty, and the paper width equals the default of a new DocData.
        assertEquals(0, empty.sections.size() + empty.bodyElements.size());
        assertEquals(new DocData().getPageContext().width, empty.getPageContext().width);
    }

    @Test
    public void expressionsAndUnknownElementsAreKept() throws Exception {
        // The width value begins with "=", so it is not a number; the reader keeps it as the raw
        // attribute string, while x="5" is parsed into the field. future is an element type the
        // reader does not know.
        String xml = "<xdoc><body><rect name=\"r\" width=\"=DOC_PARAM('w')\" x=\"5\">"
            + "<para name=\"p\"><span name=\"s\">{%name%}</span></para></rect>"
            + "<future name=\"f\" a=\"1\"/></body></xdoc>";
        DocData doc = DocXml.parse(xml);
        Box r = (Box) doc.bodyElements.get(0);
        assertEquals("=DOC_PARAM('w')", r.getAttributes().get("width"));
        assertEquals(5, r.x);
        // Parsing the written XML and writing it again must reproduce the same text, so the
        // expression survives more than one pass.
        DocData back = DocXml.parse(DocXml.toXml(doc));
        assertEquals(DocXml.toXml(doc), DocXml.toXml(back));
        String out = DocXml.toXml(back);
        assertTrue(out, out.indexOf("width=\"=DOC_PARAM('w')\"") > 0);
        // an element of an unknown type keeps its place and name
        assertTrue(out, out.indexOf("<future name=\"f\"/>") > 0);
    }

    @Test
    public void builtInDocumentsLoadAndRoundTrip() throws Exception {
        // Each built-in document is loaded by name and must give the same text after a parse and
        // write pass. The assertion message is the document name, so a failure shows which one
        // broke.
        String[] names = { "template.xdoc", "layout.xdoc", "slide.xdoc", "innerParam.xdoc" };
        for (int i = 0; i < names.length; i++) {
            DocData doc = ElementFactory.loadDocument(names[i]);
            assertEquals(names[i], DocXml.toXml(doc), DocXml.toXml(DocXml.parse(DocXml.toXml(doc))));
        }
        DocData layout = ElementFactory.loadDocument("layout.xdoc");
        // The first body element of layout.xdoc is a Box tagged simple, with label at child 0 and
        // stat at child 2.
        Box style = (Box) layout.bodyElements.get(0);
        assertEquals("simple", style.tag);
        assertEquals("label", ((Box) style.children.get(0)).tag);
        assertEquals("stat", ((Box) style.children.get(2)).tag);
        assertEquals("_width",
            ((ParamItem) ElementFactory.loadDocument("innerParam.xdoc").defaults.get(0)).key);
        assertEquals(DocData.TYPE_SLIDE, ElementFactory.loadDocument("slide.xdoc").getView());
        // docConst.xml and extele.xml are found through the settings doc.const and doc.extele
        com.hg.util.SysMgr.init();
        // The lookup reads docConst.xml and selects a const by its name attribute inside a folder.
        org.dom4j.Element consts = new org.dom4j.io.SAXReader().read(
            com.hg.util.HgConfig.getConfIn("doc.const", "docConst.xml")).getRootElement();
        assertEquals("{%DOC_PARAM('name')%}", consts.selectSingleNode("folder/const[@name='参数']/@value").getText());
        // loadConfigs fills HeaderElement.extEleConfigs. The first entry's className must load and
        // instantiate through its no-argument constructor.
        HeaderElement.loadConfigs();
        ElementDef def = (ElementDef) HeaderElement.extEleConfigs.get(0);
        assertEquals("com.hg.xdoc.ExtEle", def.className);
        assertNotNull(Class.forName(def.className).newInstance());
    }
}
