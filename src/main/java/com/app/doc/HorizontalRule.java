package com.app.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * A horizontal rule in a line of text: as wide as the element, thickness high.
 */
public class HorizontalRule extends Box {
    /** "" (solid), "dash" or "dot" */
    public String dashStyle = "";
    public Color lineColor = Color.GRAY;
    public float lineWidth = 1;
    public float thickness = 1;

    public HorizontalRule(DocData context) {
        super(context);
        elementType = "hr";
    }

    public HorizontalRule(DocData context, HashMap attributes) {
        this(context);
        putAttributes(attributes);
    }

    /**
     * The height is the thickness rounded up, and at least 1 pixel. For example, thickness 2.5
     * gives 3 and thickness 0.2 gives 1.
     */
    public static Rectangle boundsOf(HorizontalRule rule) {
        return new Rectangle(0, 0, rule.width, Math.max(1, (int) Math.ceil(rule.thickness)));
    }

    /**
     * Same result as boundsOf.
     */
    public static Rectangle getBounds(HorizontalRule rule) {
        return boundsOf(rule);
    }

    /**
     * Draws the rule with its top-left corner at x, y.
     */
    public void paintRule(Graphics2D g, int x, int y) {
        // Color and stroke are set on a copy of g, so the caller's graphics state is left
        // unchanged. The copy is disposed after drawing.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(lineColor != null ? lineColor : Color.GRAY);
        // The stroke width is the larger of lineWidth and thickness.
        g2.setStroke(createStroke(Math.max(lineWidth, thickness), dashStyle));
        // The line runs through the middle of the thickness, truncated to whole pixels. For
        // example, y=10 and thickness 3 give cy=11.
        int cy = y + (int) (thickness / 2);
        g2.drawLine(x, cy, x + width, cy);
        g2.dispose();
    }
}
