package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * An extension image library, named in the setting doc.xImgLib. An image path "x" + name + "_" +
 * key asks the library with that name for the image key.
 */
public interface XImgLib {
    /**
     * The name matched in image paths of the form "x" + name + "_" + key.
     */
    String getName();

    BufferedImage getImg(String key);
}
