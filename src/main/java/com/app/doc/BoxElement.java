/*
 * Models an ellipse element whose arcType picks which outline createShape builds in a box of the
 * inherited width and height. arcType is read from and written to the attribute map under the same
 * key, so it survives a save, load or copy. All shapes sit at the origin, in the element's own
 * coordinates.
 */
package com.app.doc;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;

/**
 * An ellipse ("ellipse") or a part of one: arc, bow (chord), ring or sector, between startAngle
 * and startAngle + arcAngle.
 */
public class BoxElement extends Box
{
    public static final String ARC = "arc";
    public static final String BOW = "bow";
    public static final String RING = "ring";
    public static final String SECTOR = "sector";

    /** "" (whole ellipse), arc, bow, ring, sector */
    public String arcType;

    public BoxElement(DocData context)
    {
        super(context);
    }

    public BoxElement(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "ellipse";
        // The empty string means the whole ellipse; createShape falls through to it.
        arcType = "";
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        // The current value is passed as the fallback for a missing key.
        arcType = MapUtil.getString(map, "arcType", arcType);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("arcType", arcType);
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new BoxElement(newContext, getAttributes());
    }

    protected Shape createShape(Graphics2D g)
    {
        // Java's Arc2D angles are in degrees, counterclockwise. OPEN keeps only the curve, CHORD
        // closes it with a straight line, and PIE closes it through the centre.
        if (arcType.equals(ARC))
            return new Arc2D.Double(0, 0, width, height, startAngle, arcAngle, Arc2D.OPEN);
        if (arcType.equals(BOW))
            return new Arc2D.Double(0, 0, width, height, startAngle, arcAngle, Arc2D.CHORD);
        if (arcType.equals(SECTOR))
            return new Arc2D.Double(0, 0, width, height, startAngle, arcAngle, Arc2D.PIE);
        if (arcType.equals(RING))
        {
            // the ring is a quarter of the smaller side wide
            double d = Math.min(width, height) / 4.0;
            // Example: a 100×40 box gives d = 10, so the inner hole is an 80×20 ellipse at
            // (10,10).
            Area area = new Area(new Ellipse2D.Double(0, 0, width, height));
            area.subtract(new Area(new Ellipse2D.Double(d, d, width - d * 2, height - d * 2)));
            return area;
        }
        // Any arcType that is not one of the four constants draws a full ellipse.
        return new Ellipse2D.Double(0, 0, width, height);
    }
}
