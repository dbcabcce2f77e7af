package com.hg.xdoc;

import java.awt.Shape;

/**
 * An extension shape library, named in the setting doc.xShapeLib (or doc.sxShapeLib). The shape
 * picker lists its shapes after the built-in ones; either method may return null.
 */
public interface XShapeLib {
    /**
     * Listed after the built-in shapes; may be null.
     */
    Shape[] getShapes();

    /** Shapes as path definition strings. */
    String[] getStrShapes();
}
