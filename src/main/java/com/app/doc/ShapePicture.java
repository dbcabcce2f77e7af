/*
 * A box that paints another, named shape from the same document, scaled to fill its own area
 * inside the padding. The name is held in refName, read from the text or gname attribute and
 * written back as text.
 */
package com.app.doc;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

public class ShapePicture extends Box {

    public String refName;

    protected ContainerNode createCopy(DocData destContext) {
        return new ShapePicture(destContext, getAttributes());
    }

    public Object clone() {
        return new ShapePicture(context, getAttributes());
    }

    public ShapePicture(DocData context, HashMap attributes) {
        super(context, attributes);
    }

    public ShapePicture(DocData context) {
        super(context);
    }

    protected void assignId() {
        super.assignId();
        elementType = "gshape";
        refName = "";
    }

    public void putAttributes(HashMap attr) {
        super.putAttributes(attr);
        // text takes precedence over gname; with neither, refName keeps its current value.
        if (attr.containsKey("text")) {
            refName = MapUtil.getString(attr, "text", refName);
        } else if (attr.containsKey("gname")) {
            refName = MapUtil.getString(attr, "gname", refName);
        }
    }

    public HashMap getAttributes() {
        HashMap attr = super.getAttributes();
        attr.put("text", refName);
        // Added after text, so a text entry in the attributes map replaces refName in the result.
        attr.putAll(attributes);

        return attr;
    }

    protected void paintContent(Graphics2D g, Shape shape) {
        Box graphic = ElementFactory.findShape(context, refName);
        if (graphic != null) {
            // The found shape's context takes on this context's scale before painting.
            graphic.context.scale = context.scale;
            
            Graphics2D g2 = (Graphics2D) g.create(0, 0, width + 1, height + 1);

            // Example: width 120, padding 10 and a source 50 wide give an x scale of 2.0.
            g2.transform(AffineTransform.getScaleInstance(
                    (width - padding * 2) / (double) graphic.width,
                    (height - padding * 2) / (double) graphic.height));

            graphic.paintTo(g2);
            g2.dispose();
        }
    }
}
