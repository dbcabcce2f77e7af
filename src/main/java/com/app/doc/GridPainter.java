/*
 * Draws a page's background pieces onto a Graphics2D at a given pixel offset: a drop-shadowed
 * white page with outline, an optional dashed labelled grid, and corner crop marks at the margins.
 * Every size is read from the shared PageLayout in model units and turned into whole pixels by
 * scale(), so all three drawing methods follow the same zoom. Callers pass the page origin as
 * xOff/yOff, and each method draws relative to that origin. drawFrame fills the page area with
 * white, so it needs to run before the others or it will cover them.
 */
package com.app.doc;

import com.sollatec.swing.FontFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

//==============================================================================
/**
 * 绘制页面的网格、边框及裁切标记。
 */
public class GridPainter {
    public PageLayout sizes;
    /**
     * When null, scale() only truncates values to int and applies no zoom.
     */
    private DocBuilder zoom;

    /**
     * Converts a model-unit length to pixels through the builder's zoom; every getter below goes
     * through here, so all drawing shares one rounding rule.
     */
    private int scale(double value) {
        return (zoom != null) ? zoom.scaleToPx(value) : (int) value;
    }

    public int getWidth() {
        return scale(sizes.width);
    }

    public int getHeight() {
        return scale(sizes.height);
    }

    public int getMarginTop() {
        return scale(sizes.getTopMargin());
    }

    public int getMarginLeft() {
        return scale(sizes.getLeftMargin());
    }

    public int getMarginRight() {
        return scale(sizes.getRightMargin());
    }

    public int getMarginBottom() {
        return scale(sizes.getBottomMargin());
    }

    /**
     * The margins are subtracted in model units before scaling, so the inner size is rounded only
     * once instead of once per term.
     */
    public int getInnerWidth() {
        return scale(sizes.width - sizes.getLeftMargin() - sizes.getRightMargin());
    }

    public int getInnerHeight() {
        return scale(sizes.height - sizes.getTopMargin() - sizes.getBottomMargin());
    }

    /** 裁切标记的长度 */
    public int getMarkLength() {
        // The mark length is fixed at 20 model units, so the marks grow and shrink with the zoom
        // like the page does.
        return scale(20.0);
    }

    public GridPainter(DocBuilder scale, PageLayout pageSizes) {
        sizes = pageSizes;
        zoom = scale;
    }

    public static ArrayList createNullList() {
        return null;
    }

    /**
     * Draws nothing unless the builder's grid switch is on; lines and labels are spaced by the
     * same scaled step.
     */
    public void drawGrid(Graphics2D g, int xOff, int yOff) {
        if (!zoom.isGridOn()) return;

        String unit = "";
        // The step is 48 model units, and stepValue keeps that unscaled value for the labels. At a
        // zoom that maps 48 to 96 px, the lines sit 96 px apart while the labels still read 48,
        // 96, 144.
        int step = 48;
        double stepValue = 48.0;
        step = scale(step);

        // The current stroke is saved and put back at the end, so the dashed pattern does not leak
        // into later drawing. The color and font are left changed.
        Stroke stroke = g.getStroke();
        Stroke dashes = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.0f}, 0.0f);
        g.setStroke(dashes);
        g.setColor(Color.LIGHT_GRAY);
        g.setFont(FontFactory.getFont("", Font.PLAIN, 10.0f));
        // The line count is the pixel width divided by the step in integer division. For example,
        // 500 px / 48 px gives 10 lines at 48..480, and no line is drawn on a partial last cell.
        for (int i = 1; i <= (getWidth() / step); i++) {
            g.drawLine(xOff + i * step, yOff, xOff + i * step, yOff + getHeight());
        }
        for (int i = 1; i <= (getHeight() / step); i++) {
            g.drawLine(xOff, yOff + i * step, xOff + getWidth(), yOff + i * step);
        }
        g.setColor(Color.DARK_GRAY);
        // Column labels sit 10 px left of their line and 10 px below the top edge. Row labels sit
        // 2 px inside the left edge and 5 px below their line.
        for (int i = 1; i <= (getWidth() / step); i++) {
            g.drawString((int) (i * stepValue) + unit, xOff + i * step - 10, yOff + 10);
        }
        for (int i = 1; i <= (getHeight() / step); i++) {
            g.drawString((int) (i * stepValue) + unit, xOff + 2, yOff + i * step + 5);
        }
        g.setStroke(stroke);
    }

    public void drawFrame(Graphics2D g, int xOff, int yOff) {
        g.setStroke(new BasicStroke(1.0f));
        // The gray shadow is offset 4 px and filled first. The white page then covers all of it
        // except a 4 px strip on the right and bottom.
        Rectangle2D.Double shadow = new Rectangle2D.Double(xOff + 4, yOff + 4, getWidth(), getHeight());
        g.setColor(Color.GRAY);
        g.fill(shadow);
        Rectangle2D.Double frame = new Rectangle2D.Double(xOff, yOff, getWidth(), getHeight());
        g.setColor(Color.WHITE);
        g.fill(frame);
        g.setColor(Color.BLACK);
        g.draw(frame);
    }

    public void drawCropMarks(Graphics2D g, int xOff, int yOff) {
        g.setStroke(new BasicStroke(1.0f));
        g.setColor(Color.GRAY);
        // Each margin corner gets two lines of mark length that run outward from the content
        // corner: the top-left pair extends left and up, and the right and bottom pairs extend
        // right and down.
        g.draw(new Line2D.Double(xOff + (getMarginLeft() - getMarkLength()), yOff + getMarginTop(), xOff + getMarginLeft(), yOff + getMarginTop()));
        g.draw(new Line2D.Double(xOff + getMarginLeft(), yOff + (getMarginTop() - getMarkLength()), xOff + getMarginLeft(), yOff + getMarginTop()));
        g.draw(new Line2D.Double(xOff + (getWidth() - getMarginRight()), yOff + getMarginTop(), xOff + (getWidth() - getMarginRight() + getMarkLength()), yOff + getMarginTop()));
        g.draw(new Line2D.Double(xOff + (getWidth() - getMarginRight()), yOff + (getMarginTop() - getMarkLength()), xOff + (getWidth() - getMarginRight()), yOff + getMarginTop()));
        g.draw(new Line2D.Double(xOff + (getMarginLeft() - getMarkLength()), yOff + (getHeight() - getMarginBottom()), xOff + getMarginLeft(), yOff + (getHeight() - getMarginBottom())));
        g.draw(new Line2D.Double(xOff + getMarginLeft(), yOff + (getHeight() - getMarginBottom()), xOff + getMarginLeft(), yOff + (getHeight() - getMarginBottom() + getMarkLength())));
        g.draw(new Line2D.Double(xOff + (getWidth() - getMarginRight()), yOff + (getHeight() - getMarginBottom()), xOff + (getWidth() - getMarginRight() + getMarkLength()), yOff + (getHeight() - getMarginBottom())));
        g.draw(new Line2D.Double(xOff + (getWidth() - getMarginRight()), yOff + (getHeight() - getMarginBottom()), xOff + (getWidth() - getMarginRight()), yOff + (getHeight() - getMarginBottom() + getMarkLength())));
        // The page outline is drawn last in dark gray so it sits on top of any mark that reaches
        // the edge.
        Rectangle2D.Double frame = new Rectangle2D.Double(xOff, yOff, getWidth(), getHeight());
        g.setColor(Color.DARK_GRAY);
        g.draw(frame);
    }
}
