package com.app.doc;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * An element that is drawn in its own rectangle (anything but paragraphs and text runs): the
 * base of Box. Holds the print condition and the kind ("embed" for an element inside a line).
 */
public class ItemData extends ContainerNode
{
    /** print condition: "", true, false or an expression over PAGENO/PAGECOUNT */
    public String condition = "";
    /** "" for a floating element, "embed" for one that sits in a line of text */
    public String kind = "";

    public ItemData(DocData context)
    {
        super(context);
    }

    public ItemData(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    /**
     * Lays the element out as a page does (a table places its cells), then paints it alone on a
     * transparent image of its size.
     */
    public static BufferedImage toImage(ItemData item)
    {
        // The item must be a Box; any other ItemData fails this cast.
        Box box = (Box) item;
        box.layout();
        // BufferedImage needs a positive size, so an empty box gives a 1x1 image.
        int w = Math.max(1, box.width);
        int h = Math.max(1, box.height);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try
        {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The box is moved to 0,0 so it paints at the image's origin. The finally block
            // restores its position even if paint throws.
            int x = box.x, y = box.y;
            box.x = 0;
            box.y = 0;
            try
            {
                box.paint(g);
            }
            finally
            {
                box.x = x;
                box.y = y;
            }
        }
        finally
        {
            g.dispose();
        }
        return image;
    }

    /**
     * Same as toImage.
     */
    public static BufferedImage renderImage(ItemData item)
    {
        return toImage(item);
    }

    /**
     * Same as toImage.
     */
    public static BufferedImage renderItem(ItemData item)
    {
        return toImage(item);
    }
}
