package com.app.doc;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.HashMap;

/**
 * A straight line ("line") from x1,y1 to x2,y2, relative to the element's corner.
 */
public class ShapeRenderer extends Box
{
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    /** Pixels per unit of the view that paints the line outside its element (set by ShapeItem). */
    public transient double viewScale = 1.0;

    public ShapeRenderer(DocData context)
    {
        super(context);
    }

    public ShapeRenderer(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "line";
        x1 = 0;
        y1 = 0;
        // The default line runs along the top edge across the element's full width, so it relies
        // on width as set by super.initDefaults, which must run first.
        x2 = width;
        y2 = 0;
        strokeColor = java.awt.Color.BLACK;
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        x1 = MapUtil.getInt(map, "x1", x1);
        y1 = MapUtil.getInt(map, "y1", y1);
        x2 = MapUtil.getInt(map, "x2", x2);
        y2 = MapUtil.getInt(map, "y2", y2);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("x1", String.valueOf(x1));
        map.put("y1", String.valueOf(y1));
        map.put("x2", String.valueOf(x2));
        map.put("y2", String.valueOf(y2));
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new ShapeRenderer(newContext, getAttributes());
    }

    protected Shape createShape(Graphics2D g)
    {
        // The coordinates are relative to the element's top-left corner, not the page.
        return new Line2D.Double(x1, y1, x2, y2);
    }

    /**
     * A line has no inside: only its stroke is painted.
     */
    public Shape paintWithBackground(Graphics2D g)
    {
        return createShape(g);
    }

    /**
     * Paints the line with its top-left corner at x,y in the caller's pixels, scaled by viewScale.
     * The designer calls this on the page so a line thinner than its element's frame is not clipped.
     */
    public void paintBackdrop(Graphics2D g, int x, int y)
    {
        // A line has no fill, so with no stroke there is nothing to paint.
        if (strokeWidth <= 0)
            return;
        // This works on a copy so the translate, scale and rotate do not leak into the caller's
        // Graphics; the copy is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.translate(x, y);
            // Translating before scaling keeps x,y in caller pixels while the line is scaled. For
            // example, x=10, viewScale 2 and x2=50 put the end at 110.
            g2.scale(viewScale, viewScale);
            if (rotate != 0)
                g2.rotate(Math.toRadians(rotate), width / 2.0, height / 2.0);
            applyStroke(g2);
            g2.draw(createShape(g2));
        }
        finally
        {
            g2.dispose();
        }
    }
}
