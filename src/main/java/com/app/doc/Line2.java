/*
 * One laid-out line of a paragraph cell, holding text runs and boxes painted in order along the
 * main axis: left to right, or top to bottom for vertical lines. The static layout method turns
 * the cell's piece lines into Line2 objects. It sets each line's height and start from the
 * measured pieces and the cell's alignment, and stores the cell's offset and width on the cell for
 * the background fill. Painting starts at paint or paintAt, which for heading cells also appends
 * an outline entry to the cell's context, then hands off to paintHorizontal or paintVertical.
 */
package com.app.doc;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

public class Line2 {
    public int spacing = 0;
    /**
     * Cross-axis position used by paint; layout leaves it 0 for the caller to set.
     */
    public int margin = 0;
    /**
     * Extra main-axis offset added to topPad before the first item.
     */
    public int leading = 0;
    /**
     * Line height across the main axis; layout sets it to the tallest piece plus the cell's line
     * spacing.
     */
    public int lineSize = 20;
    public int startOffset = 0;

    public boolean vertical = false; // vertical line

    public String align = "left";

    public ArrayList items = new ArrayList();
    public Group cell;
    /**
     * Main-axis start of the first item, computed by layout from inset, indent and alignment.
     */
    public int topPad = 0;

    public Line2(Group cell, ArrayList items, int lineSize, int startOffset, boolean vertical) {
        this.cell = cell;
        this.items = items;
        this.lineSize = lineSize;
        this.startOffset = startOffset;
        this.vertical = vertical;
    }

    public Line2(Group cell, ArrayList items, int lineSize, int startOffset) {
        this(cell, items, lineSize, startOffset, false);
    }

    public void paint(Graphics2D g, int mainOff) {
        // paint itself at margin
        paintAt(g, mainOff, margin);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.size(); ++i) {
            Object item = items.get(i);
            if (item instanceof TextRun2) {
                sb.append(((TextRun2) item).getText());
            }
        }
        // Only text runs count, so the outline label leaves out boxes and surrounding spaces.
        return sb.toString().trim();
    }

    public void paintAt(Graphics2D g, int mainOff, int crossOff) {
        int off = mainOff;

        // An empty line paints nothing and adds no outline entry.
        if (items.size() == 0) {
            return;
        }
        // a heading cell adds one outline entry, unless it is already the last one
        if (cell.level > 0) {
            ArrayList headings = cell.context.items;
            boolean alreadyIncluded = false;
            // Checking only the last entry means a heading spread over several lines adds one
            // entry, taken from the first line painted.
            if (headings.size() > 0 && cell == ((OutlineEntry) headings.get(headings.size() - 1)).cell) {
                alreadyIncluded = true;
            }

            if (!alreadyIncluded) {
                cell.context.heading = this.toString();

                OutlineEntry item = new OutlineEntry(cell);
                item.page = cell.context.pageNo - 1; // 0 based
                item.pageIndex = item.page;
                item.label = this.toString();
                // The entry position is the current device translation plus this line's offsets,
                // with main and cross swapped for vertical lines.
                item.x = (int) g.getTransform().getTranslateX() + (vertical ? crossOff : off);
                item.y = (int) g.getTransform().getTranslateY() + (vertical ? off : crossOff);
                item.offset = item.y;
                // order is the entry's index in the list.
                item.order = headings.size();
                cell.context.items.add(item);
            }
        }

        // The background spans the cell's full extent from cell.offset along the main axis and
        // lineSize across it; on a vertical line it covers the band ending at crossOff.
        if (cell.background != null) {
            if(vertical)
            {
                g.setColor(cell.background);
                g.fillRect(crossOff-lineSize, mainOff+cell.offset, lineSize, cell.extent);
            }
            else
            {
                g.setColor(cell.background);
                g.fillRect(cell.offset+mainOff, crossOff, cell.extent, lineSize);
            }
        }

        if(vertical)
        {
            // Arguments go cross first, matching paintVertical's own parameter order.
            paintVertical(g, crossOff, mainOff);
        }
        else
        {
            paintHorizontal(g, mainOff, crossOff);
        }
    }

    public void paintVertical(Graphics2D g, int crossOff, int mainOff)
    {
        // Vertical lines stack items downwards from off and occupy the band from crossOff -
        // lineSize to crossOff.
        int off = topPad + mainOff + leading;
        int horizAlignOff = 0;

        for (int i = 0; i < items.size(); ++i) {
            Object item = items.get(i);
            if (item instanceof TextRun2) {

                // paintBlock returns the height it used, which advances off; only a non-heading
                // cell passes its inset.
                off += ((TextRun2) item).paintBlock(g, crossOff-lineSize, off, lineSize, cell.level == 0 ? cell.inset : 0);
            }
            else if (item instanceof Box)
            {
                Box b = (Box) item;
                Point size = b.getSize();

                // A box with a null verticalAlign reuses the offset from the previous box.
                if(b.verticalAlign != null)
                {
                    // Works on the box width: with lineSize 20, width 10 and inset 2, "top" gives
                    // 8 and "middle" gives 4.
                    if(b.verticalAlign.equals("top"))
                        horizAlignOff = lineSize - size.x - cell.inset;
                    else if(b.verticalAlign.equals("middle"))
                        horizAlignOff = (lineSize - size.x - cell.inset) / 2;
                    else
                        horizAlignOff = 0;
                }

                if(b.rotate ==0)
                {
                    // An "embed" box ignores alignment and sits inset from crossOff.
                    if(b.kind.equals("embed"))
                    {
                        // The clip is one pixel wider and taller than the box, so drawing on its
                        // right and bottom edges is kept.
                        Graphics2D g2= (Graphics2D) g.create(crossOff + cell.inset, off, b.width+1, b.height+1);
                        paintBox(g2, b);
                        g2.dispose();
                    }
                    else
                    {
                        Graphics2D g2= (Graphics2D) g.create(crossOff-lineSize+horizAlignOff, off, b.width+1, b.height+1);
                        paintBox(g2, b);
                        g2.dispose();
                    }
                }
                else // rotating box
                {
                    Point pt;
                    if(b.kind.equals("embed"))
                        pt = new Point(crossOff+ cell.inset, off);
                    else
                        pt = new Point(crossOff-lineSize + horizAlignOff, off);

                    // A square as wide as the box's diagonal fits it at any angle. For a 30 by 40
                    // box whose getSize is also 30 by 40, this gives 50. The clip is centred on
                    // the box's unrotated place and rotated about its centre, then shifted by 10
                    // and 5 so the box sits in the middle.
                    double origSize = Math.pow((Math.pow(b.width, 2) + Math.pow(b.height, 2)), 0.5);
                    int biggerSize = (int) Math.ceil(origSize);

                    Graphics2D g2 = (Graphics2D) g.create(pt.x - (biggerSize - size.x)/2, pt.y - (biggerSize - size.y)/2, biggerSize, biggerSize);
                    g2.transform(AffineTransform.getRotateInstance(Math.toRadians(b.rotate), biggerSize/2, biggerSize/2));
                    g2.translate((biggerSize - b.width) / 2, (biggerSize - b.height) / 2);
                    paintBox(g2, b);
                    g2.dispose();
                }

                // A rule is painted after its box pass with its own alignment, where "center"
                // plays the part that "middle" plays for boxes.
                if (item instanceof HorizontalRule) {
                    HorizontalRule rule = (HorizontalRule) item;
                    Rectangle ruleArea = HorizontalRule.boundsOf(rule);

                    if(rule.align!=null)
                    {
                        if(rule.align.equals("top"))
                            horizAlignOff = lineSize - ruleArea.height - cell.inset;
                        else if(rule.align.equals("center"))
                            horizAlignOff = (lineSize - ruleArea.height - cell.inset) / 2;
                        else
                            horizAlignOff = 0;
                    }
                    rule.paintRule(g, crossOff - ruleArea.width+horizAlignOff, off);
                }

                // Boxes advance by their height on a vertical line.
                off += size.y;

            }
        }
    }

    public void paintHorizontal(Graphics2D g, int mainOff, int crossOff)
    {
        // Horizontal lines run left to right from off; y grows from crossOff, so the line's bottom
        // is at crossOff + lineSize.
        int off = topPad + mainOff + leading;
        int vertAlignOff = 0;

        for (int i = 0; i < items.size(); ++i) {
            Object item = items.get(i);
            if (item instanceof TextRun2) {
                // Embedded runs are placed by their own measured height. Other runs get the cell
                // inset only in a non-heading cell with more than one item.
                if(((TextRun2)item).align.equals("embed"))
                    ((TextRun2)item).paintAt(g, off, crossOff+(int)((TextRun2)item).measure(g).getHeight()-lineSize+cell.inset, lineSize, cell.inset);
                else
                    ((TextRun2)item).paintAt(g, off, crossOff, lineSize, cell.level == 0 && items.size()>1 ? cell.inset : 0);
                // Each run advances off by its measured width.
                off += ((TextRun2)item).measure(g).getWidth();
            }
            else if (item instanceof Box)
            {
                Box b = (Box) item;
                Point size = b.getSize();

                if(b.verticalAlign != null)
                {
                    // With lineSize 20, a box height of 10 and inset 2: "top" gives offset 8 and y
                    // = crossOff + 2, "middle" gives offset 4 and y = crossOff + 6, and anything
                    // else gives y = crossOff + 10.
                    if(b.verticalAlign.equals("top"))
                        vertAlignOff = lineSize - size.y - cell.inset;
                    else if(b.verticalAlign.equals("middle"))
                        vertAlignOff = (lineSize - size.y - cell.inset) / 2;
                    else
                        vertAlignOff = 0;
                }

                if(b.rotate ==0)
                {
                    // Embedded boxes sit at the cell inset and ignore verticalAlign.
                    if(b.kind.equals("embed"))
                    {
                        Graphics2D g2= (Graphics2D) g.create(off, crossOff + cell.inset, b.width+1, b.height+1);
                        paintBox(g2, b);
                        g2.dispose();
                    }
                    else
                    {
                        Graphics2D g2= (Graphics2D) g.create(off, crossOff+lineSize-b.height-vertAlignOff, b.width+1, b.height+1);
                        paintBox(g2, b);
                        g2.dispose();
                    }
                }
                else //rotating box
                {
                    Point pt;
                    if(b.kind.equals("embed"))
                        pt = new Point(off, crossOff+ cell.inset);
                    else
                        pt = new Point(off, crossOff+lineSize-size.y-vertAlignOff);

                    // Same diagonal-sized square clip as in paintVertical, so the rotated box
                    // stays inside it.
                    double origSize = Math.pow((Math.pow(b.width, 2) + Math.pow(b.height, 2)), 0.5);
                    int biggerSize = (int) Math.ceil(origSize);

                    Graphics2D g2 = (Graphics2D) g.create(pt.x - (biggerSize - size.x)/2, pt.y - (biggerSize - size.y)/2, biggerSize, biggerSize);
                    g2.transform(AffineTransform.getRotateInstance(Math.toRadians(b.rotate), biggerSize/2, biggerSize/2));
                    g2.translate((biggerSize - b.width) / 2, (biggerSize - b.height) / 2);
                    paintBox(g2, b);
                    g2.dispose();
                }

                if (item instanceof HorizontalRule) {
                    HorizontalRule rule = (HorizontalRule) item;
                    Rectangle ruleArea = HorizontalRule.boundsOf(rule);

                    if(rule.align!=null)
                    {
                        if(rule.align.equals("top"))
                            vertAlignOff = lineSize - ruleArea.height;
                        else if(rule.align.equals("center"))
                            vertAlignOff = (lineSize - ruleArea.height) / 2;
                        else
                            vertAlignOff = 0;
                    }
                    // Subtracting half the thickness centres the stroke on the aligned line; rule
                    // alignment here leaves out the inset that boxes use.
                    rule.paintRule(g, off, crossOff+lineSize-ruleArea.height-vertAlignOff-(int)rule.thickness/2);
                }
                // Boxes advance by their width.
                off += size.x;

            }
        }
    }

    /**
     * Paints a box of the line at the origin of g (the line has placed and rotated g).
     */
    private static void paintBox(Graphics2D g, Box b) {
        // The box's position and rotation are zeroed for the call because g already carries them;
        // finally puts them back even when paint throws.
        int x = b.x, y = b.y, rotate = b.rotate;
        b.x = 0;
        b.y = 0;
        b.rotate = 0;
        try {
            b.paint(g);
        } finally {
            b.x = x;
            b.y = y;
            b.rotate = rotate;
        }
    }

    /**
     * The lines of a paragraph set in a column at offset with the given width. Each text piece
     * becomes a run of its own; topPad is the line's start in the column (indent, inset and
     * align), lineSize its height, margin is left for the caller to place the line.
     */
    public static ArrayList layout(Group cell, int offset, int width) {
        // Stored on the cell for paintAt's background fill.
        cell.offset = offset;
        cell.extent = width;
        ArrayList pieceLines = cell.layoutLines(width);
        ArrayList lines = new ArrayList();
        for (int i = 0; i < pieceLines.size(); i++) {
            ArrayList pieces = (ArrayList) pieceLines.get(i);
            ArrayList items = new ArrayList();
            int w = 0;
            int h = 0;
            for (int j = 0; j < pieces.size(); j++) {
                Object piece = pieces.get(j);
                // A piece is either a Box or a pair of the source run and the text for this line;
                // each text piece gets its own cloned run, so lines don't share text.
                if (piece instanceof Box) {
                    Box b = (Box) piece;
                    items.add(b);
                    w += b.getSize().x;
                    h = Math.max(h, b.getSize().y);
                } else {
                    Object[] p = (Object[]) piece;
                    TextRun2 run = (TextRun2) ((TextRun2) p[0]).clone();
                    run.setText((String) p[1]);
                    items.add(run);
                    FontMetrics fm = TextRun2.getMetrics(run.getPaintFont());
                    w += fm.stringWidth(run.text);
                    h = Math.max(h, fm.getHeight());
                }
            }
            // A line with no measurable pieces still gets the height of the default font.
            if (h == 0) {
                h = TextRun2.getMetrics(new java.awt.Font(TextRun2.DEFAULT_FONT_NAME, java.awt.Font.PLAIN,
                        TextRun2.defaultFontSize)).getHeight();
            }
            Line2 line = new Line2(cell, items, h + cell.lineSpacing, offset);
            line.align = cell.align;
            // Left alignment indents only the first line. With width 200, inset 10, indent 20 and
            // content 90 wide: left gives 30 on the first line and 10 after it, center gives 10 +
            // 50 = 60, and right gives 110, ignoring the inset.
            int left = cell.inset + (i == 0 ? cell.indent : 0);
            if ("center".equals(cell.align)) {
                left = cell.inset + (width - cell.inset - w) / 2;
            } else if ("right".equals(cell.align)) {
                left = width - w;
            }
            line.topPad = left;
            lines.add(line);
        }
        return lines;
    }
}
