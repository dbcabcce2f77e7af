package com.app.doc;

import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * A regular polygon element. The number of sides is stored in the "points" attribute.
 */
public class LineElement extends Box {

    /**
     * The number of the polygon's sides (stored as the "points" attribute).
     */
    public String sides;

    /**
     * Creates a new LineElement with the attributes of this one.
     * @param context Needed for resolving prototype reference.
     */
    protected ContainerNode createCopy(DocData context) {
        // Copies go through saveAttributes, so the new element also carries "points".
        return new LineElement(context,saveAttributes());
    }

    /**
     * Creates a new LineElement with the given attributes.
     * @param context Needed for resolving prototype reference.
     * @param attributes The attributes of the LineElement (XML attributes).
     */
    public LineElement(DocData context,HashMap attributes) {
        super(context,attributes);
    }
    
    /**
     * Creates a new LineElement.
     * @param context Needed for resolving prototype reference.
     */
    public LineElement(DocData context) {
        super(context);
    }

    /**
     * Resets the default values of the LineElement's properties.
     */
    protected void initDefaults() {
        super.initDefaults();
        
        this.elementType="polygon";
        
        // An empty value is not a number, so createShape draws a triangle.
        this.sides="";
    }

    /**
     * Loads the LineElement's attributes from the given attribute map.
     * @param node The attributes describing the LineElement.
     */
    public void loadAttributes(HashMap node) {
        super.loadAttributes(node);
        // Keeps the current value when "points" is absent.
        this.sides=MapUtil.getString(node,"points",this.sides);
    }

    /**
     * Saves the attributes of this LineElement to a map.
     * @return the attribute map.
     */
    public HashMap saveAttributes() {
        HashMap attrs=super.saveAttributes();
        // Raw attributes override those from super, then "points" is forced to match sides.
        attrs.putAll(this.attributes);
        attrs.put("points",sides);
        return attrs;
    }
    
    /**
     * Clones this LineElement.
     */
    public Object clone() {
        return new LineElement(context,saveAttributes());
    }

    /**
     * Creates a shape matching the polygon, that is a regular polygon with the desired number of sides (3 if not a number),
     * scaled to the element's size. If the number of sides is even, the start angle is shifted by half the central angle.
     * With fewer than three sides the shape of the base element is used.
     */
    protected Shape createShape(Graphics2D g2D) {
        // Non-numeric values mean 3. Two or fewer sides fall back to the base shape.
        int s=ValueConverter.toInt(this.sides,3);
        if (s>2) {
            // -90 degrees is straight up in screen coordinates (y grows downward), so odd polygons
            // have a vertex on top.
            double a=-90;
            if (s%2==0) {
                // Even polygons are rotated half a step to put a flat edge on top. Example: 4
                // sides give -45 degrees, an axis-aligned square.
                a+=180.0/s;
            }
            GeneralPath p=new GeneralPath();
            // Vertices lie on the unit circle; the loop ends at i=s, back on the start point.
            p.moveTo((float)Math.cos(Math.toRadians(a)),(float)Math.sin(Math.toRadians(a)));
            for (int i=1;i<=s;i++) {
                p.lineTo((float)Math.cos(Math.toRadians((double)360/(double)s*(double)i+a)),
                            (float)Math.sin(Math.toRadians((double)360/(double)s*(double)i+a)));
            }
            p.closePath();
            Shape shape1=p;
            AffineTransform scale=new AffineTransform();
            Rectangle2D bounds=shape1.getBounds2D();
            // Scales each axis separately, so the polygon is stretched to exactly fill width by
            // height.
            scale.scale(this.width/bounds.getWidth(),this.height/bounds.getHeight());
            Shape shape2=scale.createTransformedShape(shape1);
            bounds=shape2.getBounds2D();
            AffineTransform offset=new AffineTransform();
            // The unit polygon is centred on the origin, so its bounds start at negative
            // coordinates; shifting them to 0,0 aligns the shape with the element.
            offset.translate(-bounds.getX(),-bounds.getY());
            return offset.createTransformedShape(shape2);
        } else {
            return super.createShape(g2D);
        }
    }

}
