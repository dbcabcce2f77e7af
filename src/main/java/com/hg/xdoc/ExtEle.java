/*
 * Wraps a HeaderElement given through setEle and exposes its position, inner size, colors, stroke,
 * attributes and page-token expansion to subclasses. Subclasses override paint, getShape and
 * getPreferredSize to draw themselves. setEle must be called before the getters and helpers, since
 * they read the wrapped element.
 */
package com.hg.xdoc;

import com.app.doc.HeaderElement;
import com.app.doc.QueryConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Base for extension elements; exposes the geometry and style of the wrapped element.
 */
public class ExtEle {
    private HeaderElement element;

    public void setEle(HeaderElement ele) {
        this.element = ele;
    }

    public int getTop() {
        return this.element.y;
    }

    public int getLeft() {
        return this.element.x;
    }

    /**
     * Width and height exclude the padding on both sides. For example, a width of 100 with padding
     * 5 gives 90.
     */
    public int getWidth() {
        return this.element.width - this.element.padding * 2;
    }

    public int getHeight() {
        return this.element.height - this.element.padding * 2;
    }

    public Color getColor() {
        return this.element.color;
    }

    public double getStrokeWidth() {
        return this.element.strokeWidth;
    }

    public String getStrokeStyle() {
        return this.element.strokeStyle;
    }

    public Color getFillColor() {
        return this.element.fillColor;
    }

    public String getAttribute(String name) {
        return this.getAttribute(name, "");
    }

    /**
     * A missing attribute gives defaultValue, and the one-argument form uses "". A non-String
     * attribute value fails the cast.
     */
    public String getAttribute(String name, String defaultValue) {
        String value = (String) this.element.getAttribute(name);
        return value == null ? defaultValue : value;
    }

    /**
     * By default, paint draws nothing, getShape returns null and getPreferredSize returns 0 by 0.
     */
    public void paint(Graphics2D gd) {
    }

    public Shape getShape(Graphics2D gd) {
        return null;
    }

    public Dimension getPreferredSize() {
        return new Dimension(0, 0);
    }

    /**
     * Expands page tokens in text against the wrapped element's context through QueryConfig.
     */
    public String printEval(String text) {
        return QueryConfig.expandPageTokens(text, this.element.context);
    }

    public void setStroke(Graphics2D g) {
        this.element.applyStroke(g);
    }

    public void addHref(Graphics2D g, Rectangle2D rect, String url) {
        this.element.addTextBounds(g, rect, url);
    }
}
