package com.hg.xdoc.model;

/**
 * The document properties (title, author, view...), one attribute each.
 */
public class Meta extends Container {
    /**
     * Each property is an attribute of the meta element.
     */
    public Meta() {
        super("meta");
    }
}
