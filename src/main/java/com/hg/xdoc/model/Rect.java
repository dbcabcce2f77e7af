package com.hg.xdoc.model;

/**
 * A named rectangle, such as the front and back layers of the page.
 */
public class Rect extends Container {
    public Rect(String name) {
        super("rect");
        // The name is stored as an attribute of the rect element.
        this.setAttribute("name", name);
    }

    public void setWidth(int width) {
        // Sizes are stored as decimal strings.
        this.setAttribute("width", String.valueOf(width));
    }

    public void setHeight(int height) {
        this.setAttribute("height", String.valueOf(height));
    }
}
