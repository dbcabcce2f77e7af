/*
 * Converts a binary PowerPoint slide show read through Apache POI HSLF into a DocData document in
 * slide view. convert sets the page size from the show, turns the first slide's master shapes into
 * background elements, and turns each slide into a section holding one page-sized box with that
 * slide's shapes. convertShape maps each POI shape to a document element by its kind, recursing
 * into groups; it uses isRectangle to pick the element for text shapes and addTextRuns to turn
 * their formatted text into groups of text runs. An exception that escapes conversion reaches the
 * caller wrapped in an HgException.
 */
package com.app.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

public class SlideShowConverter
{
    public SlideShowConverter()
    {
    }

    /**
     * properties decides, through ElementFactory.hasOption, whether only the first slide is
     * converted.
     */
    public DocData convert(InputStream in, Map properties) throws Exception
    {
        try {
            DocData doc = new DocData();
            doc.attributes.put("view", "slide");
            HSLFSlideShow slideShow = new HSLFSlideShow(in);
            SlideShow slide = new SlideShow(slideShow);
            PageLayout layout = doc.getPageLayout();
            // Page width and height come from the show's page size, which all slides share.
            layout.width = slide.getPageSize().width;
            layout.height = slide.getPageSize().height;
            layout.setStyle(0);
            Slide[] slides = slide.getSlides();
            Box box;
            boolean option = ElementFactory.hasOption(properties);

            for (int i = 0; i < slides.length; i++) {
                // Master shapes are converted with text off, so text on the master does not appear
                // in the background.
                if (i == 0) {
                    // 只处理第一页的母版
                    Shape[] shapes = slides[i].getMasterSheet().getShapes();

                    for (int m = 0; m < shapes.length; m++) {
                        box = convertShape(doc, shapes[m], false, false);
                        if (box != null) {
                            doc.backPage.children.add(box);
                        }
                    }
                }
                else if (option) {
                    // When the option is set, the loop stops before the second slide, leaving a
                    // one-slide document.
                    break;
                }

                box = new Box(doc);
                // The page box has no border colour and spans the full page; the slide's shapes
                // become its children.
                box.color = null;
                box.width = doc.getPageLayout().getWidth();
                box.height = doc.getPageLayout().getHeight();

                Group group = new Group(doc);
                group.children.add(box);
                doc.sections.add(group);

                Shape[] shapes = slides[i].getShapes();

                for (int m = 0; m < shapes.length; m++) {
                    // Only the slide's first shape is passed firstRun true, so only its first text
                    // group gets level 1.
                    Box shapeBox = convertShape(doc, shapes[m], m == 0, true);
                    if (shapeBox != null) {
                        box.children.add(shapeBox);
                    }
                }
            }
            if (doc.sections.size() > 0) {
                // The title comes from the first section's string form.
                doc.attributes.put("title", doc.sections.get(0).toString());
            }
            SummaryReader.read(doc, slideShow.getSummaryInformation());

            return doc;
        }
        catch (Exception e) {
            throw new HgException(e);
        }
    }

    /**
     * Returns the element for one shape, or for a group its converted members; firstRun and text
     * are passed unchanged to nested group members.
     */
    private Box convertShape(DocData doc, Shape shape, boolean firstRun, boolean text)
    {
        Box box = null;
        if (shape instanceof Picture) {
            ImageNode picture = new ImageNode(doc);

            java.awt.Rectangle bounds = shape.getOutline().getBounds();

            picture.color = null;
            picture.fillColor = Color.WHITE;
            picture.x = bounds.x;
            picture.y = bounds.y;
            picture.width = bounds.width;
            picture.height = bounds.height;

            // The image has the outline's size, and translating by the negated origin draws the
            // shape at (0,0): a picture at (100,50) sized 200 by 80 gives a 200 by 80 image with
            // the shape at its top-left corner. A zero width or height makes the BufferedImage
            // constructor throw, which convert wraps.
            BufferedImage image = new BufferedImage(picture.width, picture.height,
                BufferedImage.TYPE_INT_RGB);
            Graphics2D g = (Graphics2D)image.getGraphics();
            g.setColor(Color.WHITE);
            g.fill(new java.awt.Rectangle(0, 0, image.getWidth(), image.getHeight()));
            g.translate(-bounds.x, -bounds.y);

            try {
                // A drawing error is ignored and leaves the white-filled image.
                shape.draw(g);
            }
            catch (Exception e) {
            }

            picture.source = GraphicsUtil.toDataUri((Image)image);
            box = picture;
        }
        else if (shape instanceof TextShape) {
            TextShape shp = (TextShape)shape;
            java.awt.Shape shape2 = shape.getOutline();
            // Rectangular outlines become a plain Box and ellipses a BoxElement; any other outline
            // becomes a Note carrying the outline as a path.
            if (isRectangle(shape2)) {
                box = new Box(doc);
            }
            else if (shape2 instanceof Ellipse2D) {
                box = new BoxElement(doc);
            }
            else {
                Note note = new Note(doc);
                note.path = GraphicsUtil.shapeToPath(shape2);
                box = note;
            }
            box.setBounds(shp.getAnchor());
            box.color = null;
            box.fillColor = shp.getFillColor();

            // add text
            if (text) {
                TextRun textRun = shp.getTextRun();
                if (textRun != null) {
                    addTextRuns(box, textRun, firstRun);
                }
            }
        }
        else if (shape instanceof ShapeGroup) {
            ShapeGroup shpGroup = (ShapeGroup)shape;
            Box boxGroup = new Box(doc);
            boxGroup.name = "__blank";
            boxGroup.color = null;
            boxGroup.setBounds(shpGroup.getAnchor());

            Shape[] shapes = shpGroup.getShapes();

            for (int i = 0; i < shapes.length; i++) {
                Box shapeBox = convertShape(doc, shapes[i], firstRun, text);
                if (shapeBox != null) {
                    boxGroup.children.add(shapeBox);
                    // Child positions are made relative to the group box by subtracting its
                    // origin: a child at (120,80) in a group at (100,50) ends up at (20,30).
                    shapeBox.x -= boxGroup.x;
                    shapeBox.y -= boxGroup.y;
                }
            }
            box = boxGroup;
        }
        else if (shape instanceof Line) {
            Line line = (Line)shape;
            Line2D shape2 = (Line2D)line.getOutline();
            ShapeRenderer shapeRenderer = new ShapeRenderer(doc);
            shapeRenderer.color = line.getLineColor();
            // The int casts truncate the endpoints, so 10.9 becomes 10.
            shapeRenderer.x1 = (int)shape2.getX1();
            shapeRenderer.y1 = (int)shape2.getY1();
            shapeRenderer.x2 = (int)shape2.getX2();
            shapeRenderer.y2 = (int)shape2.getY2();
            box = shapeRenderer;
        }
        else {
            // Any other shape kind becomes a Note placed by its anchor and drawn from its outline
            // path.
            java.awt.Shape shape2 = shape.getOutline();
            Note note = new Note(doc);
            note.setBounds(shape.getAnchor());

            note.path = GraphicsUtil.shapeToPath(shape2);

            box = note;
        }

        return box;
    }

    /**
     * Treats a shape as a rectangle when it is a Rectangle2D, or when its path has exactly five
     * move or line points, no curves, and edges that alternate horizontal then vertical, starting
     * with a horizontal one.
     */
    private boolean isRectangle(java.awt.Shape shape)
    {
        if (shape instanceof Rectangle2D) {
            return true;
        }

        PathIterator i = shape.getPathIterator(null);
        Point2D.Double[] p = new Point2D.Double[5];
        double[] coord;
        int count = 0;

        while (i.isDone() == false) {
            coord = new double[6];
            switch (i.currentSegment(coord)) {
                // MOVETO
                case PathIterator.SEG_MOVETO:
                    // At most five points are stored; a sixth makes the shape non-rectangular and
                    // also keeps p in bounds.
                    if (count > 4) {
                        return false;
                    }
                    p[count] = new Point2D.Double(coord[0], coord[1]);
                    count++;
                    break;

                // LINETO
                case PathIterator.SEG_LINETO:
                    if (count > 4) {
                        return false;
                    }
                    p[count] = new Point2D.Double(coord[0], coord[1]);
                    count++;
                    break;

                // CUBICTO
                case PathIterator.SEG_CUBICTO:
                    return false;

                // CLOSE
                case PathIterator.SEG_CLOSE:
                    // A close adds no point, so a closed outline must repeat its start point
                    // explicitly to reach five.
                    break;
                case PathIterator.SEG_QUADTO:
                    return false;
            }

            i.next();
        }

        if (count != 5) {
            return false;
        }

        // Example: (0,0),(10,0),(10,5),(0,5),(0,0) passes; the same rectangle traced vertically
        // first, (0,0),(0,5),(10,5),(10,0),(0,0), fails because p[0].y differs from p[1].y. The
        // fifth point is not compared with the first.
        if (p[0].y == p[1].y && p[1].x == p[2].x && p[2].y == p[3].y &&
            p[3].x == p[4].x) {
            return true;
        }

        return false;
    }

    /**
     * Adds one Group of TextRun2 elements to parent for the run, plus one more group per extra
     * line of text; firstRun gives the first group level 1.
     */
    private void addTextRuns(Box parent, TextRun run, boolean firstRun)
    {
        DocData doc = parent.context;
        RichTextRun[] textRuns = run.getRichTextRuns();
        Hyperlink[] links = run.getHyperlinks();
        Group group = new Group(doc);

        if (firstRun) {
            group.level = 1;
        }

        parent.children.add(group);

        for (int i = 0; i < textRuns.length; i++) {
            String text;
            // A run whose text cannot be read counts as empty and is skipped, like a null or empty
            // one.
            try {
                text = textRuns[i].getText();
            }
            catch (Exception e) {
                text = "";
            }
            if (text == null || text.length() <= 0) {
                continue;
            }
            TextRun2 textRun = new TextRun2(doc);
            group.children.add(textRun);

            // Bold and italic are combined as Font style bits, so a bold italic run gets Font.BOLD
            // | Font.ITALIC.
            int style = 0;
            if (textRuns[i].isBold()) {
                style |= Font.BOLD;
            }
            if (textRuns[i].isItalic()) {
                style |= Font.ITALIC;
            }

            textRun.shadow = textRuns[i].isShadowed();
            textRun.strike = textRuns[i].isStrikethrough();
            textRun.underline = textRuns[i].isUnderlined() ? 1 : 0;

            // Alignment value 1 maps to center and 2 maps to right; every other value leaves the
            // group's current alignment as it is.
            if (textRuns[i].getAlignment() == 1) {
                group.align = "center";
            }
            else if (textRuns[i].getAlignment() == 2) {
                group.align = "right";
            }

            // Like alignment, the bullet is set on the group, so one bulleted run gives the whole
            // current group a fixed bullet glyph.
            if (textRuns[i].isBullet()) {
                group.bullet = "\u25CF";
            }

            textRun.font = new Font(textRuns[i].getFontName(), style,
                textRuns[i].getFontSize());

            textRun.color = textRuns[i].getFontColor();

            textRun.setText(textRuns[i].getText());

            // each line after the first goes into its own group
            if (textRun.text.indexOf("\n") >= 0) {
                // split drops trailing empty pieces, so "A\n" yields just "A" and adds no group,
                // while a text made only of line breaks yields no pieces and the run keeps it
                // unchanged.
                String[] txts = textRun.text.split("\n");
                if (txts.length > 0) {
                    textRun.text = txts[0];

                    for (int k = 1; k < txts.length; k++) {
                        // Each further line gets a new group built from the current group's
                        // attributes and a run built from this run's attributes, added directly to
                        // parent; for "A\nB\nC" the run keeps "A" and two groups follow holding
                        // "B" and "C".
                        Group tmpGroup = new Group(doc, group.getAttributes());
                        parent.children.add(tmpGroup);

                        TextRun2 tmpTextRun = new TextRun2(doc, textRun.
                            getAttributes());
                        tmpGroup.children.add(tmpTextRun);

                        tmpTextRun.text = txts[k];

                        // group now points at the last new group, so the following rich runs are
                        // appended after the last line.
                        group = tmpGroup;
                    }
                }
            }

            if (links != null) {
                for (int k = 0; k < links.length; k++) {
                    // A link is attached only when a hyperlink title equals the run's text
                    // exactly, which after splitting is its first line; the first match wins, and
                    // the runs for extra lines get no link.
                    if (textRun.text.equals(links[k].getTitle())) {
                        textRun.link = links[k].getAddress();
                        break;
                    }
                }
            }
        }
    }
}
