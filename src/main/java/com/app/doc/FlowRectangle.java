/*
 * Wraps an AWT rectangle so that a list of them can be scanned for the nearest one at or right of
 * a given x that vertically overlaps a band, dropping entries the band has already moved below.
 */
package com.app.doc;

import java.awt.Rectangle;
import java.util.ArrayList;

public class FlowRectangle extends Rectangle {

    public FlowRectangle(Rectangle rect) {
        super(rect);
    }

    public static boolean overlaps(ArrayList rectangles, Rectangle r2) {
        return false;
    }

    public static FlowRectangle pickLeftmost(ArrayList rectangles, int x,
            int y, int h) {
        FlowRectangle r2 = null;
        for (int i = 0; i < rectangles.size(); i++) {
            FlowRectangle r = (FlowRectangle) rectangles.get(i);
            if (r.x >= x)
                if (r.y < y + h && r.y + r.height > y)
                    if (r2 == null || r2.x > r.x)
                        r2 = r;

            // Remove rectangles that have already been passed
            if (r.y + r.height < y) {
                rectangles.remove(i);
                // Step back so that the element shifted into slot i by the removal is not skipped;
                // a removed rectangle ends above y, so it could never have been picked.
                i--;
            }
        }
        return r2;
    }

}
