package com.app.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * An image that shows an error: the original with the message written over it in red.
 */
public class ErrorImage {
    public static BufferedImage create(BufferedImage image, String message) {
        int w = image != null ? image.getWidth() : 200;
        int h = image != null ? image.getHeight() : 20;
        // With no image, a 200 x 20 canvas holds only the message. BufferedImage rejects zero
        // sizes, so each side is at least 1.
        BufferedImage result = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        if (image != null) {
            g.drawImage(image, 0, 0, null);
        }
        g.setColor(Color.RED);
        // A baseline at ascent + 2 keeps the top of the text 2 pixels below the edge.
        g.drawString(message, 2, g.getFontMetrics().getAscent() + 2);
        g.dispose();
        return result;
    }
}
