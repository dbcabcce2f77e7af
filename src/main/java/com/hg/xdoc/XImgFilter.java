package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * An extension image filter, named in the setting doc.xImgFilter and applied by name.
 */
public interface XImgFilter {
    /**
     * The name the filter is applied by.
     */
    String getName();

    String getDescription();

    /**
     * Returns the filtered image; param is the filter's comma-separated parameter string.
     */
    BufferedImage filter(BufferedImage image, String param);

    /**
     * The designer's parameter editor, or null for the built-in one.
     */
    XImgFilterEditor createEditor();
}
