package com.app.doc;

import com.hg.util.HgException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

/**
 * Lays a document out into pages and paints them. The page size and margins come from the
 * document's PageLayout; paragraphs (doc.sections) flow line by line through the print area of
 * the pages, and the other body elements (doc.bodyElements) keep their position, y counting from
 * the top of the first page's print area. The back page is painted under every page and the front
 * page over it. Sizes are in document units; print scales them by doc.scale.
 */
public class BaseLayout implements Printable {
    public DocData doc;
    /**
     * The same object as doc.
     */
    public DocData document;
    /** one Box per page: its lines (getLines), its elements (children) and, in y, its offset */
    public ArrayList pages = new ArrayList();
    /**
     * The same list as pages, not a copy: clearing one clears both.
     */
    public ArrayList boxes = pages;
    /** lay out the first page only */
    protected boolean singlePage;
    /** break the body into pages; false gives one page as long as the body */
    protected boolean split;

    /** areas of the page printed last (ChartMapArea), for image maps and the JPD/PDF writers */
    public ArrayList hyperlinks = new ArrayList();
    public ArrayList links = new ArrayList();
    public ArrayList linkAreas = new ArrayList();
    public ArrayList toolTips = new ArrayList();
    public ArrayList inputs = new ArrayList();
    public ArrayList textAreas = new ArrayList();
    public ArrayList forms = new ArrayList();
    public ArrayList anchors = new ArrayList();
    public ArrayList entities = new ArrayList();
    public ArrayList imageAreas = new ArrayList();
    public ArrayList outlines = new ArrayList();
    public ArrayList shapes = new ArrayList();
    public ArrayList pageEntries = new ArrayList();
    public ArrayList pageItems = new ArrayList();
    public ArrayList areas = new ArrayList();

    public BaseLayout(DocData doc) {
        this(doc, false, true);
    }

    public BaseLayout(DocData doc, boolean singlePage) {
        this(doc, singlePage, true);
    }

    public BaseLayout(DocData doc, boolean singlePage, boolean split) {
        this.doc = doc;
        this.document = doc;
        this.singlePage = singlePage;
        this.split = split;
        layoutPages();
    }

    /**
     * Breaks the body into pages and sets doc.pageCount.
     */
    public void layoutPages() {
        // Each call starts from no pages, so the layout can be rerun after the document changes.
        pages.clear();
        PageLayout pl = doc.getPageContext();
        // At least 1, so the page index y / ph below never divides by zero.
        int pw = Math.max(1, pl.getPrintWidth());
        int ph = Math.max(1, pl.getPrintHeight());
        Box page = newPage(pw, ph);
        int y = 0;
        for (int i = 0; i < doc.sections.size(); i++) {
            if (doc.sections.get(i) instanceof Group == false) {
                continue;
            }
            Group group = (Group) doc.sections.get(i);
            // A page break opens a page only when this one already holds lines, so a break at the
            // top gives no empty page. With singlePage, layout stops at the first break.
            if (group.pageBreak && page.getLines().size() > 0) {
                if (singlePage) {
                    break;
                }
                page = newPage(pw, ph);
                y = 0;
            }
            for (int j = 0; j < group.children.size(); j++) {
                // Elements inside the paragraph are laid out before it is broken into lines.
                if (group.children.get(j) instanceof Box) {
                    ((Box) group.children.get(j)).layout();
                }
            }
            ArrayList lines = Line2.layout(group, 0, pw);
            // If the first line then moves to a new page, y restarts at 0 and this space is not
            // carried over.
            y += group.spaceBefore;
            for (int j = 0; j < lines.size(); j++) {
                Line2 line = (Line2) lines.get(j);
                // A line that would pass the page bottom starts a new page: ph 700, y 680 and
                // lineSize 30 give a new page. An empty page still takes a line taller than the
                // page, so empty pages do not pile up.
                if (split && y + line.lineSize > ph && page.getLines().size() > 0) {
                    if (singlePage) {
                        // Only the rest of this paragraph's lines is dropped; later paragraphs
                        // still go through the loop.
                        break;
                    }
                    page = newPage(pw, ph);
                    y = 0;
                }
                // The line's offset from the top of its page's print area.
                line.margin = y;
                page.getLines().add(line);
                y += line.lineSize;
            }
            y += group.spaceAfter;
        }
        if (!split) {
            // One page as tall as the body, but never shorter than one page height.
            page.height = Math.max(ph, y);
        }
        for (int i = 0; i < doc.bodyElements.size(); i++) {
            if (doc.bodyElements.get(i) instanceof Box == false) {
                continue;
            }
            Box box = (Box) doc.bodyElements.get(i);
            box.layout();
            // An element's page comes from its y over all pages: ph 700 and y 1500 give page 2,
            // the third. A negative y goes to the first page.
            int index = split ? Math.max(0, box.y) / ph : 0;
            if (index > 0 && singlePage) {
                continue;
            }
            // An element below the text adds pages up to its own, even empty ones.
            while (pages.size() <= index) {
                newPage(pw, ph);
            }
            ((Box) pages.get(index)).children.add(box);
        }
        doc.pageCount = pages.size();
    }

    private Box newPage(int pw, int ph) {
        Box page = new Box(doc);
        // A page's y is its offset in the body: page 2 at ph 700 has y 1400. The empty layoutCache
        // makes getLines return this list instead of laying out children.
        page.setBounds(0, pages.size() * ph, pw, ph);
        page.layoutCache = new ArrayList();
        pages.add(page);
        return page;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Paints page pageIndex (0-based) at the origin of g; NO_SUCH_PAGE past the last page.
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return NO_SUCH_PAGE;
        }
        // Only these five area lists are refilled for each printed page.
        hyperlinks.clear();
        links.clear();
        linkAreas.clear();
        toolTips.clear();
        inputs.clear();
        // A copy, so the translation and scale stay off the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            if (pf != null) {
                // Without a PageFormat the page is painted at the origin of g.
                g2.translate(pf.getImageableX(), pf.getImageableY());
            }
            g2.scale(doc.scale, doc.scale);
            // Set, 1-based, before anything of this page is painted.
            doc.pageNo = pageIndex + 1;
            PageLayout pl = doc.getPageContext();
            paintPage(g2, doc.backPage, pl);
            Box page = (Box) pages.get(pageIndex);
            Graphics2D body = (Graphics2D) g2.create();
            // Lines are placed from the top-left corner of the print area.
            body.translate(pl.getLeftMargin(), pl.getTopMargin());
            ArrayList lines = page.getLines();
            for (int i = 0; i < lines.size(); i++) {
                ((Line2) lines.get(i)).paint(body, 0);
            }
            // Elements hold y over the whole body. Shifting by the page's y puts an element at
            // 1500 on page 2 (y 1400) at 100.
            body.translate(0, -page.y);
            for (int i = 0; i < page.children.size(); i++) {
                Box box = (Box) page.children.get(i);
                box.paint(body);
                // Areas are worked out from the box's bounds, not from g's transform, and leave
                // out the PageFormat offset.
                addAreas(box, pl.getLeftMargin(), pl.getTopMargin() - page.y);
            }
            body.dispose();
            paintPage(g2, doc.frontPage, pl);
        } finally {
            g2.dispose();
        }
        return PAGE_EXISTS;
    }

    /**
     * The back or front page spans the whole paper.
     */
    private void paintPage(Graphics2D g, Box part, PageLayout pl) {
        if (part == null) {
            return;
        }
        // The part's bounds are overwritten with the paper size on every paint, and it is painted
        // without the margins.
        part.setBounds(0, 0, pl.width, pl.height);
        part.paint(g);
    }

    /**
     * Records the link and tooltip of a painted element, in pixels on the page.
     */
    private void addAreas(Box box, int dx, int dy) {
        Rectangle r = new Rectangle(doc.scaleUp(box.x + dx), doc.scaleUp(box.y + dy), doc.scaleUp(box.width),
                doc.scaleUp(box.height));
        // One item goes into all three link lists.
        if (box.link != null && box.link.length() > 0) {
            RectItem item = new RectItem(box.link, r, 0);
            item.link = box.link;
            hyperlinks.add(item);
            links.add(item);
            linkAreas.add(item);
        }
        if (box.tooltip != null && box.tooltip.length() > 0) {
            toolTips.add(new RectItem(box.tooltip, r, 0));
        }
    }

    /**
     * The document of page pageIndex alone: its lines as paragraphs and its elements, moved to the
     * page.
     */
    public DocData getPageDocument(int pageIndex) throws HgException {
        DocData pageDoc = new DocData(doc.name);
        pageDoc.setPageContext(doc.getPageContext());
        pageDoc.attributes.putAll(doc.attributes);
        pageDoc.scale = doc.scale;
        // The back and front pages are shared with the whole document, not copied.
        pageDoc.backPage = doc.backPage;
        pageDoc.frontPage = doc.frontPage;
        // A page index out of range gives a document with no content, not an error.
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return pageDoc;
        }
        Box page = (Box) pages.get(pageIndex);
        ArrayList lines = page.getLines();
        Group last = null;
        Group copy = null;
        for (int i = 0; i < lines.size(); i++) {
            Line2 line = (Line2) lines.get(i);
            // Consecutive lines of one paragraph share one copy. A paragraph split over two pages
            // appears in both page documents, each with only that page's lines.
            if (line.cell != last) {
                last = line.cell;
                copy = (Group) ContainerNode.deepCopy(pageDoc, line.cell);
                copy.children.clear();
                // The copy holds only this page's items and no break, since it now opens the
                // single page.
                copy.pageBreak = false;
                pageDoc.sections.add(copy);
            }
            for (int j = 0; j < line.items.size(); j++) {
                copy.children.add(ContainerNode.deepCopy(pageDoc, (ContainerNode) line.items.get(j)));
            }
        }
        for (int i = 0; i < page.children.size(); i++) {
            Box box = (Box) ContainerNode.deepCopy(pageDoc, (ContainerNode) page.children.get(i));
            // The element moves from body to page coordinates.
            box.y -= page.y;
            pageDoc.bodyElements.add(box);
        }
        return pageDoc;
    }

    /**
     * The back page alone at page size, or null when it shows nothing.
     */
    public BufferedImage getBackgroundImage() {
        Box back = doc.backPage;
        if (back == null || (back.children.size() == 0 && back.fillColor == null && back.text.length() == 0)) {
            return null;
        }
        PageLayout pl = doc.getPageContext();
        // At least 1 x 1 pixels. ARGB, so whatever the back page leaves unpainted stays
        // transparent.
        BufferedImage image = new BufferedImage(Math.max(1, pl.getPixelWidth()), Math.max(1, pl.getPixelHeight()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        GraphicsUtil.applyQualityHints(g);
        g.scale(doc.scale, doc.scale);
        paintPage(g, back, pl);
        g.dispose();
        return image;
    }

    /**
     * Another name for getBackgroundImage.
     */
    public BufferedImage getBackground() {
        return getBackgroundImage();
    }

    public BufferedImage getBack() {
        return getBackgroundImage();
    }

    public BufferedImage getPreviewImage() {
        return getBackgroundImage();
    }
}
