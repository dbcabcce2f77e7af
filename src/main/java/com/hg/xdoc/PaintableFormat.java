package com.hg.xdoc;

import java.awt.Graphics2D;
import java.io.OutputStream;

/**
 * An output format added by the application (setting doc.xFormat) that pages are painted on:
 * begin, then one nextPage per page (the caller paints and disposes it), then end.
 */
public interface PaintableFormat {
    /** The format name, e.g. "tif"; matched without regard to case. */
    String getName();

    /**
     * Called once, before the first nextPage, with the page width and height.
     */
    void begin(OutputStream out, int width, int height) throws Exception;

    /** The graphics of the next page, or null to skip the page. */
    Graphics2D nextPage() throws Exception;

    /**
     * Called once, after the last page.
     */
    void end() throws Exception;
}
