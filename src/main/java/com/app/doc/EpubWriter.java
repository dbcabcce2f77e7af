/*
 * Builds an EPUB 2 zip archive from a DocData. write emits the stored mimetype entry first, then
 * container.xml, the OPF package, the cover, the NCX table of contents, and the content, followed
 * by the document's own XML. The content is either one picture page per printed page or flowing
 * XHTML chapters built from the sections. Call order matters: writeOpf fills the shared chapters
 * list and bookId, which writeNcx and writeChapters then read. The manifest numbering c<i> and
 * img<i> must match the file names the content writers produce.
 */
package com.app.doc;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Converts DocData to EPUB v2.
 * 
 */
public class EpubWriter {
    /**
     * Folder inside the archive for the package, table of contents, pages and images; hrefs
     * written into the OPF and NCX are relative to it.
     */
    public static final String OPS_DIR = "OPS";

    /**
     * Base name shared by fb.opf and fb.ncx; container.xml, the manifest and writeNcx all build
     * their paths from it.
     */
    private static final String OPF_BASE_NAME = "fb";
    /**
     * Relative to OPS_DIR; used for the JPEG entry, the cover.html img src and the cover-image
     * manifest item, so they must stay the same.
     */
    private static final String COVER_IMAGE_PATH = "images/cover.jpg";

    /**
     * List of chapters, each a List of Group in reading order, whose first group supplies the
     * title. writeOpf fills it and writeChapters and writeNcx read it, so it is only valid after
     * writeOpf.
     */
    private List chapters = new ArrayList();
    /** Value of dc:identifier. */
    private String bookId;
    /** If true, every page is written as an image. */
    private boolean perPageMode = false;

    /**
     * @param perPageMode if true, every page is written as an image.
     */
    public EpubWriter(boolean perPageMode) {
        this.perPageMode = perPageMode;
    }
    /**
     * Creates EpubWriter object.
     */
    public EpubWriter() {
        this(false);
    }

    /**
     * Writes the document as an EPUB archive and closes the stream.
     */
    public void write(DocData doc, OutputStream os) throws Exception {
        ZipOutputStream zs = new ZipOutputStream(os);
        // EPUB readers expect the mimetype entry to be the first entry in the archive, stored.
        byte[] mimetype = "application/epub+zip".getBytes("US-ASCII");
        // A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it; no compression keeps the mimetype bytes readable at a fixed place.
        ZipEntry entry = new ZipEntry("mimetype");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        entry.setCrc(crc.getValue());
        zs.putNextEntry(entry);
        zs.write(mimetype);

        // writeOpf must come before writeNcx and writeChapters, because it sets bookId and groups
        // the sections into chapters.
        writeContainer(zs);
        writeOpf(zs, doc);
        writeCover(zs, doc);
        writeNcx(zs, doc);
        if (perPageMode)
            writePageFiles(zs, doc);
        else
            writeChapters(zs, doc);
        // Adds the document's native XML, which the manifest lists as item XDOC.
        writeText(zs, "OPS/xdoc.xml", DocXml.toXml(doc));

        // Closing the zip stream writes the central directory; without it the archive is
        // unreadable.
        zs.flush();
        zs.close();
        os.flush();
        os.close();
    }
    /**
     * Works in two passes over the pages. First it writes c<i>.html, each showing
     * images/img<i>.png at full width; then it renders page i into that PNG. Using the page index
     * for both names keeps them in step with the c<i> and img<i> items writeOpf lists for
     * pageCount pages.
     */
    private void writePageFiles(ZipOutputStream zs, DocData doc)
            throws Exception {
        for (int i = 0; i < doc.pageCount; i++) {
            Document dom = DocumentHelper.createDocument();
            dom.addDocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN",
                    "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
            Element html = dom.addElement("html",
                    "http://www.w3.org/1999/xhtml");
            html.addAttribute("xml:lang", "zh-CN");
            html.addAttribute("lang", "zh-CN");
            Element head = html.addElement("head");
            head.addElement("title").setText(String.valueOf(i));
            Element meta = head.addElement("meta");
            meta.addAttribute("http-equiv", "Content-Type");
            meta.addAttribute("content", "text/html; charset=utf-8");

            Element body = html.addElement("body");
            body.addAttribute("style", "margin:0px"); //$NON-NLS-1$ //$NON-NLS-2$
            Element img = body.addElement("img");
            img.addAttribute("style", "width:100%"); //$NON-NLS-1$ //$NON-NLS-2$
            img.addAttribute("src", new StringBuffer("images/img").append(i).append(".png").toString()); //$NON-NLS-1$ //$NON-NLS-2$

            writeXml(zs, new StringBuffer("OPS/c").append(i).append(".html").toString(), dom);
        }

        PageLayout pc = doc.getPageContext();
        int width = pc.getPixelWidth();
        int height = pc.getPixelHeight();
        // BufferedImage throws on a zero width or height, so an empty layout still gets a 1x1
        // canvas.
        if (width == 0)
            width = 1;
        if (height == 0)
            height = 1;
        for (int i = 0; i < doc.pageCount; i++) {
            BufferedImage img = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // The canvas is filled white first so areas the page style leaves unpainted are not
            // black.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            GraphicsUtil.applyQualityHints(g);
            doc.pageStyle.print(g, null, i);
            g.dispose();

            zs.putNextEntry(new ZipEntry(new StringBuffer("OPS/images/img").append(i).append(".png").toString()));
            // ImageIO.write on an OutputStream leaves the stream open, so the zip can go on with
            // the next entry.
            ImageIO.write(img, "png", zs);
            zs.flush();
        }
    }
    private void writeCover(ZipOutputStream zs, DocData doc) throws Exception {
        // The thumbnail is copied onto a white RGB canvas because JPEG has no alpha channel;
        // transparent parts of the thumbnail become white.
        BufferedImage img = doc.createThumbnail(true);

        zs.putNextEntry(new ZipEntry(OPS_DIR + "/" + COVER_IMAGE_PATH));        
        BufferedImage jpg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = jpg.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.drawImage(img, 0, 0, null);
        img = jpg;
        
        // Takes the first available JPEG writer and sets quality 1.0, the highest setting, for the
        // cover.
        ImageWriter encoder = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = encoder.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(1.0F);
        ImageOutputStream ios = ImageIO.createImageOutputStream(zs);
        encoder.setOutput(ios);
        encoder.write(null, new IIOImage(img, null, null), param);
        // The image stream is flushed, not closed, so the zip stream under it stays open for
        // cover.html.
        ios.flush();
        encoder.dispose();
        zs.flush();
        
        // Generate cover.html
        Document dom = DocumentHelper.createDocument();
        dom.addDocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN",
                "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
        Element html = dom.addElement("html", "http://www.w3.org/1999/xhtml");
        html.addAttribute("xml:lang", "zh-CN");
        html.addAttribute("lang", "zh-CN");
        Element head = html.addElement("head");
        head.addElement("title").setText(doc.getAttr("title"));
        Element meta = head.addElement("meta");
        meta.addAttribute("http-equiv", "Content-Type");
        meta.addAttribute("content", "text/html; charset=utf-8");

        Element body = html.addElement("body");
        body.addAttribute("style", "margin:0px"); //$NON-NLS-1$ //$NON-NLS-2$
        Element img2 = body.addElement("img"); //$NON-NLS-1$
        img2.addAttribute("style", "width:100%"); //$NON-NLS-1$ //$NON-NLS-2$
        // The relative src resolves from OPS/cover.html to OPS/images/cover.jpg, the entry written
        // above.
        img2.addAttribute("src", COVER_IMAGE_PATH); //$NON-NLS-1$
        writeXml(zs, OPS_DIR + "/cover.html", dom);
    }
    /**
     * Writes META-INF/container.xml, which tells a reader that the package file is OPS/fb.opf.
     */
    private void writeContainer(ZipOutputStream zs)
            throws Exception {
        Document dom = DocumentHelper.createDocument();
        Element container = dom.addElement("container",
                "urn:oasis:names:tc:opendocument:xmlns:container");
        container.addAttribute("version", "1.0");
        Element rootfile = container.addElement("rootfiles")
                .addElement("rootfile");
        rootfile.addAttribute("full-path", OPS_DIR + '/' + OPF_BASE_NAME
                + ".opf");
        rootfile.addAttribute("media-type", "application/oebps-package+xml");

        writeXml(zs, "META-INF/container.xml", dom);
    }
    /**
     * Writes one XHTML file c<i>.html per chapter in chapters. A non-empty back image is saved as
     * images/back.png and used as the body background; otherwise a non-white fill colour becomes
     * the body colour. Each non-text child gets the next number from images, counted across all
     * chapters, and all pictures are written as PNGs after the pages in that order.
     */
    private void writeChapters(ZipOutputStream zs, DocData doc) throws Exception {
        List images = new ArrayList();
        StringBuffer style = new StringBuffer();
        String bodyStyle = null;
        if (doc.backPage.backImage.length() > 0) {
            bodyStyle = "background-image:url(images/back.png)";
            zs.putNextEntry(new ZipEntry(OPS_DIR + "/images/back.png"));
            ImageIO.write(GraphicsUtil.createImage(null, null, doc.backPage.backImage, Color.BLACK, Color.WHITE, false), "png", zs);
            zs.flush();
        }
        else if (doc.backPage.fillColor != null && !doc.backPage.fillColor.equals(Color.WHITE))
            bodyStyle = new StringBuffer("background-color:").append(ColorUtil.toHex(doc.backPage.fillColor)).toString();
        for (int i = 0; i < chapters.size(); i++) {
            Document dom = DocumentHelper.createDocument();
            dom.addDocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN",
                    "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
            Element html = dom.addElement("html",
                    "http://www.w3.org/1999/xhtml");
            html.addAttribute("xml:lang", "zh-CN");
            html.addAttribute("lang", "zh-CN");
            Element head = html.addElement("head");
            Element meta = head.addElement("meta");
            meta.addAttribute("http-equiv", "Content-Type");
            meta.addAttribute("content", "text/html; charset=utf-8");

            Element body = html.addElement("body");
            if (bodyStyle != null)
                body.addAttribute("style", bodyStyle);
            List chapter = (List) chapters.get(i);
            // The first group's text becomes the page title, so each chapter is titled by the
            // heading that started it.
            for (int j = 0; j < chapter.size(); j++) {
                Group group = (Group) chapter.get(j);
                if (j == 0) // title
                    head.addElement("title").setText(group.toString());

                // The style buffer is shared across groups and must be cleared, or one paragraph's
                // styles would carry into the next.
                style.setLength(0);
                Element p;
                // Levels 1 to 6 map to the matching heading tag, so level 2 gives h2; level 0 or
                // anything above 6 gives a plain p.
                if (group.level > 0 && group.level < 7)
                    p = body.addElement(new StringBuffer("h").append(group.level).toString());
                else
                    p = body.addElement("p");
                if (group.align.length() > 0 && group.align.equals("right")
                        || group.align.equals("center"))
                    style.append("text-align:").append(group.align).append(";");
                if (group.indent > 0)
                    style.append("padding-left:").append(group.indent).append(";");
                if (group.background != null)
                    style.append("background-color:").append(ColorUtil.toHexString(group.background, false)).append(";");
                if (style.length() > 0)
                    p.addAttribute("style", style.toString());

                List list;
                // The runs are among the group's children, in their order.
                list = new ArrayList();
                list.addAll(group.children);
                // Text runs become styled spans in place. Any other child becomes an img whose
                // number is the count of pictures so far, so the first picture is img0, and it is
                // queued for rendering below.
                for (int k = 0; k < list.size(); k++) {
                    if (list.get(k) instanceof TextRun2) {
                        appendRun(p, (TextRun2) list.get(k));
                    }
                    else {
                        p.addElement("img").addAttribute("src", new StringBuffer("images/img").append(images.size()).append(".png").toString());
                        images.add(list.get(k));
                    }
                }
            } // end of for (int j = 0; j < chapter.size(); j++)

            writeXml(zs, new StringBuffer("OPS/c").append(i).append(".html").toString(), dom);
        }

        // Writes the queued pictures in the same order they were numbered, so img<i>.png matches
        // the src written in the chapter pages.
        for (int i = 0; i < images.size(); i++) {
            zs.putNextEntry(new ZipEntry(new StringBuffer("OPS/images/img").append(i).append(".png").toString()));
            ImageIO.write(ItemData.toImage((ItemData)images.get(i)), "png", zs);
            zs.flush();
        }
    } // end of private void writeChapters(ZipOutputStream zs, DocData doc) throws Exception
    /**
     * Empty runs add nothing.
     */
    private void appendRun(Element p, TextRun2 run) {
        if (run.text.length() == 0)
            return;

        Element run2 = p.addElement("span");
        // The link holds the href and an optional target on a second line, e.g. "a.html\n_blank"
        // gives href a.html and target _blank. The a element is nested in the span and takes over
        // as run2, so the style and text go on the link.
        if (run.link.length() > 0) {
            run2 = run2.addElement("a");
            String[] st = run.link.split("\n");
            run2.addAttribute("href", st[0]);
            if (st.length > 1)
                run2.addAttribute("target", st[1]);
        }
        StringBuffer style = new StringBuffer();
        // "center" maps to CSS middle; any other value, bottom included, adds no vertical-align.
        if (run.verticalAlign != null) {
            if (run.verticalAlign.equals("top"))
                style.append("vertical-align:top;");
            else if (run.verticalAlign.equals("center"))
                style.append("vertical-align:middle;");
        }
        if (run.font.getName().length() > 0)
            style.append("font-family:").append(run.font.getName()).append(";");
        // The font size is divided by 1.33 and rounded, so size 16 gives 12pt.
        style.append("font-size:").append((int)Math.round(run.font.getSize() / 1.33)).append("pt;");
        if (run.font.isBold())
            style.append("font-weight:bold;");
        if (run.font.isItalic())
            style.append("font-style:italic;");
        // Underline wins: a run that is both underlined and struck through shows only the
        // underline.
        if (run.underline > 0)
            style.append("text-decoration:underline;");
        else if (run.strike)
            style.append("text-decoration:line-through;");
        if (run.color != null)
            style.append("color:").append(ColorUtil.toHexString(run.color, false)).append(";");
        if (run.background != null)
            style.append("background-color:").append(ColorUtil.toHexString(run.background, false)).append(";");
        run2.addAttribute("style", style.toString());

        String text = run.getText();
        // Each newline becomes a br between text nodes, so "a\nb" gives a, br, b; String.split
        // drops trailing empty pieces, so "a\n" gives just a.
        if (text.indexOf('\n') >= 0) {
            String[] st = text.split("\n");
            for (int i = 0; i < st.length; i++) {
                if (i > 0)
                    run2.addElement("br");
                run2.addText(st[i]);
            }
        }
        else
            run2.setText(text);
    } // end of private void appendRun(Element p, TextRun2 run)
    /**
     * Builds OPS/fb.opf with Dublin Core metadata, manifest, spine and guide. Besides writing, it
     * sets bookId and, in flow mode, fills chapters and counts pictures; the counts it uses for
     * c<i> and img<i> items must match what writeChapters or writePageFiles later write.
     */
    private void writeOpf(ZipOutputStream zs, DocData doc)
            throws Exception {
        Document dom = DocumentHelper.createDocument();
        Element packagei = dom.addElement("package",
                "http://www.idpf.org/2007/opf");
        packagei.addAttribute("unique-identifier", "PrimaryID");
        packagei.addAttribute("version", "2.0");
        Element metadata = packagei.addElement("metadata");
        metadata.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
        metadata.addNamespace("opf", "http://www.idpf.org/2007/opf");

        metadata.addElement("dc:title").setText(doc.getAttr("title"));
        // Keywords are split on single spaces, and empty pieces from repeated spaces are skipped,
        // so "a  b" yields subjects a and b.
        String[] sa = doc.getAttr("keywords").split(" ");
        for (int i = 0; i < sa.length; i++) {
            if (sa[i].length() > 0)
                metadata.addElement("dc:subject").setText(sa[i]);
        }
        metadata.addElement("dc:language").setText("zh-CN");
        metadata.addElement("dc:description").setText(doc.getAttr("description"));
        Element creator = metadata.addElement("dc:creator");
        creator.setText(doc.getAttr("author"));
        creator.addAttribute("opf:role", "aut");
        // The sort name is the author text unchanged.
        creator.addAttribute("opf:file-as", creator.getText());
        metadata.addElement("dc:type").setText(doc.getAttr("type"));
        metadata.addElement("dc:publisher").setText(
                doc.getAttr("organization"));
        metadata.addElement("dc:date").setText(DateUtil.currentDate());
        metadata.addElement("dc:builder").setText("XDOC");
        metadata.addElement("dc:builder_version").setText("9.2.9");
        Element identifier = metadata.addElement("dc:identifier");
        identifier.addAttribute("id", "PrimaryID");
        // Kept for writeNcx, whose dtb:uid must equal this identifier. A document without an id
        // gets one, as the designer gives it.
        if (doc.getAttr("id").length() == 0)
            doc.generateId();
        this.bookId = doc.getAttr("id");
        identifier.setText(this.bookId);
        // meta@cover
        Element coverMeta = metadata.addElement("meta");
        // The content value names the cover-image manifest item added further down.
        coverMeta.addAttribute("name", "cover");
        coverMeta.addAttribute("content", "cover-image");

        Element manifest = packagei.addElement("manifest");
        Element ncx = manifest.addElement("item");
        ncx.addAttribute("id", "ncx");
        ncx.addAttribute("href", OPF_BASE_NAME + ".ncx");
        ncx.addAttribute("media-type", "application/x-dtbncx+xml");
        Element cover = manifest.addElement("item");
        cover.addAttribute("id", "cover");
        cover.addAttribute("href", "cover.html");
        cover.addAttribute("media-type", "application/xhtml+xml");
        int chapterCount = 0;
        int imageCount = 0;
        if (!perPageMode) {
            // Only flow mode uses the background picture, matching the condition in writeChapters.
            if (doc.backPage.backImage.length() > 0) {
                cover = manifest.addElement("item");
                cover.addAttribute("id", "back-image");
                cover.addAttribute("href", "images/back.png");
                cover.addAttribute("media-type", "image/png");
            }

            List chapter = null;
            // Splits the sections into chapters. A new chapter starts at the first group if it is
            // not level 1, or at any heading whose level is no deeper than the shallowest heading
            // seen so far. Levels 0,1,2,1,3 give three chapters: [0], [1,2], [1,3]. Index 0 always
            // takes one of the two branches, so chapter is set before the first add.
            int minLevel = Integer.MAX_VALUE;
            List sections = withBodyElements(doc);
            for (int i = 0; i < sections.size(); i++) {
                Group group = (Group) sections.get(i);
                if (i == 0 && group.level != 1) {
                    chapter = new ArrayList();
                    chapters.add(chapter);
                }
                else if (group.level > 0 && group.level <= minLevel) {
                    minLevel = group.level;
                    chapter = new ArrayList();
                    chapters.add(chapter);
                }
                // Counts picture children so the manifest lists img0 to img(n-1) for the pictures
                // writeChapters numbers.
                for (int j = 0; j < group.children.size(); j++) {
                    if (group.children.get(j) instanceof ItemData)
                        imageCount++;
                }
                
                chapter.add(group);
            } // end of for (int i = 0; i < doc.sections.size(); i++)
            chapterCount = chapters.size();
        }
        else { // per-page mode
            // A BaseLayout is built for the document, and its result is not kept, before pageCount
            // is read.
            new BaseLayout(doc);
            chapterCount = doc.pageCount;
            imageCount = doc.pageCount;
        }
        for (int i = 0; i < chapterCount; i++) {
            Element item = manifest.addElement("item");
            item.addAttribute("id", new StringBuffer("c").append(i).toString());
            item.addAttribute("href", new StringBuffer("c").append(i).append(".html").toString());
            item.addAttribute("media-type", "application/xhtml+xml");
        }

        Element cover2 = manifest.addElement("item");
        cover2.addAttribute("id", "cover-image");
        cover2.addAttribute("href", COVER_IMAGE_PATH);
        cover2.addAttribute("media-type", "image/jpeg");
        for (int i = 0; i < imageCount; i++) {
            Element img = manifest.addElement("item");
            img.addAttribute("id", new StringBuffer("img").append(i).toString());
            img.addAttribute("href", new StringBuffer("images/img").append(i).append(".png").toString());
            img.addAttribute("media-type", "image/png");
        }
        
        Element xdoc = manifest.addElement("item");
        xdoc.addAttribute("id", "XDOC");
        xdoc.addAttribute("href", "xdoc.xml");
        xdoc.addAttribute("media-type", "text/xml");
        
        // The spine reads the cover first, then each chapter or page in order.
        Element spine = packagei.addElement("spine");
        spine.addAttribute("toc", "ncx");
        Element itemref = spine.addElement("itemref");
        itemref.addAttribute("idref", "cover");
        itemref.addAttribute("linear", "yes");
        for (int i = 0; i < chapterCount; i++) {
            itemref = spine.addElement("itemref");
            itemref.addAttribute("idref", new StringBuffer("c").append(i).toString());
            itemref.addAttribute("linear", "yes");
        }
        // The guide marks cover.html as the cover, titled with the document title.
        Element guide = packagei.addElement("guide");
        Element reference = guide.addElement("reference");
        reference.addAttribute("href", "cover.html");
        reference.addAttribute("type", "cover");

        reference.addAttribute("title", doc.getAttr("title"));

        writeXml(zs, OPS_DIR + '/' + OPF_BASE_NAME + ".opf", dom);
    }
    /**
     * The sections with the body elements (shapes, images, charts and tables at their x/y) of
     * each page in a paragraph of their own, after the last paragraph that starts on or before
     * that page; writeChapters draws them as pictures.
     */
    private static List withBodyElements(DocData doc) {
        // Works on a copy so the document's own sections list is not changed.
        List sections = new ArrayList(doc.sections);
        BaseLayout layout = new BaseLayout(doc);
        int at = 0;
        for (int p = 0; p < layout.pages.size(); p++) {
            Box page = (Box) layout.pages.get(p);
            for (int i = 0; i < page.getLines().size(); i++)
                at = Math.max(at, sections.indexOf(((Line2) page.getLines().get(i)).cell) + 1);
            if (page.children.size() > 0) {
                Group group = new Group(doc);
                group.children.addAll(page.children);
                // Inserts the page's body elements as a new group and moves at past it, so a later
                // page cannot insert before it.
                sections.add(at++, group);
            }
        }
        return sections;
    }
    /**
     * Writes OPS/fb.ncx, a flat depth-1 table of contents. Its dtb:uid is bookId, so writeOpf must
     * already have run. Per-page mode lists pages labelled 1 to n; flow mode lists one entry per
     * chapter.
     */
    private void writeNcx(ZipOutputStream zs, DocData doc)
            throws Exception {
        Document dom = DocumentHelper.createDocument();
        dom.addDocType("ncx", "-//NISO//DTD ncx 2005-1//EN",
                "http://www.daisy.org/z3986/2005/ncx-2005-1.dtd");
        Element ncx = dom.addElement("ncx",
                "http://www.daisy.org/z3986/2005/ncx/");
        ncx.addAttribute("xml:lang", "zh-CN");
        ncx.addAttribute("version", "2005-1");
        Element head = ncx.addElement("head");
        Element meta = head.addElement("meta");
        meta.addAttribute("name", "dtb:uid");
        meta.addAttribute("content", this.bookId);
        meta = head.addElement("meta");
        meta.addAttribute("name", "dtb:depth");
        meta.addAttribute("content", "1");
        meta = head.addElement("meta");
        meta.addAttribute("name", "dtb:totalPageCount");
        meta.addAttribute("content", "0");
        meta = head.addElement("meta");
        meta.addAttribute("name", "dtb:maxPageNumber");
        meta.addAttribute("content", "0");
        ncx.addElement("docTitle").addElement("text").setText(
                doc.getAttr("title"));
        ncx.addElement("docAuthor").addElement("text").setText(
                doc.getAttr("author"));

        Element navMap = ncx.addElement("navMap");
        if (perPageMode) {
            for (int i = 0; i < doc.pageCount; i++) {
                Element navPoint = navMap.addElement("navPoint");
                navPoint.addAttribute("id", new StringBuffer("c").append(i).toString());
                navPoint.addAttribute("playOrder", new StringBuffer().append(i + 1) .toString()); //$NON-NLS-1$

                navPoint.addElement("navLabel").addElement("text").setText(new StringBuffer().append(i + 1).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                navPoint.addElement("content").addAttribute("src", new StringBuffer("c").append(i).append(".html").toString());                
            }            
        }
        else {
            for (int i = 0; i < this.chapters.size(); i++) {
                Element navPoint = navMap.addElement("navPoint");
                navPoint.addAttribute("id", new StringBuffer("c").append(i).toString());
                navPoint.addAttribute("playOrder", new StringBuffer().append(i + 1).toString());

                String title; 
                // A first chapter that did not start at a level-1 heading is labelled with the
                // document title instead of its first group's text.
                if (((List) this.chapters.get(i)).size() > 0) {
                    Group group = (Group) ((List) this.chapters.get(i)).get(0);
                    if (i == 0 && group.level != 1)
                        title = doc.getAttr("title");
                    else
                        title = group.toString();
                }
                else
                    title = "";
                navPoint.addElement("navLabel").addElement("text").setText(title);
                navPoint.addElement("content").addAttribute("src", new StringBuffer("c").append(i).append(".html").toString());
            }
        }

        writeXml(zs, OPS_DIR + '/' + OPF_BASE_NAME + ".ncx", dom);
    }
    /**
     * Flushes the XML writer without closing it, so the zip stream stays open for the next entry.
     */
    private void writeXml(ZipOutputStream zs, String name, Document dom)
            throws Exception {
        zs.putNextEntry(new ZipEntry(name));
        XMLWriter xml = new XMLWriter(zs);
        xml.write(dom);
        xml.flush();
    }
    private void writeText(ZipOutputStream zs, String name, String text)
            throws Exception {
        zs.putNextEntry(new ZipEntry(name));
        zs.write(text.getBytes());
        zs.flush();
    }
}
