package com.app.doc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Shared rendering state: a scratch graphics for measuring text outside painting, and the loop
 * limit of data runs (0 = no limit).
 */
public class Renderer {
    public static Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    /**
     * scratch and graphics are the same object, so a font or transform set through one is seen
     * through the other.
     */
    public static Graphics2D scratch = graphics;
    public static int maxLoops = 0;
}
