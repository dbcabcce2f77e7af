package com.hg.xdoc.model;

/**
 * The content of the document: paragraphs and boxes.
 */
public class Body extends Container {
    /**
     * toElement writes it as a body element.
     */
    public Body() {
        super("body");
    }
}
