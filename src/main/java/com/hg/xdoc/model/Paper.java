package com.hg.xdoc.model;

import javax.print.attribute.standard.MediaSize;

/**
 * The page settings: width, height and margins in units of 96 per inch; A4 when not set.
 */
public class Paper extends Container {
    public Paper() {
        super("paper");
    }

    public int getWidth() {
        // A4 is about 8.27 inches wide: 8.27 × 96 = 793.7, cut to 793.
        return getInt("width", (int) (MediaSize.ISO.A4.getX(MediaSize.INCH) * 96));
    }

    public int getHeight() {
        // A4 is about 11.69 inches high: 11.69 × 96 = 1122.5, cut to 1122.
        return getInt("height", (int) (MediaSize.ISO.A4.getY(MediaSize.INCH) * 96));
    }

    private int getInt(String name, int defaultValue) {
        try {
            // A missing or non-numeric attribute throws and gives the default.
            return Integer.parseInt(getAttribute(name));
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
