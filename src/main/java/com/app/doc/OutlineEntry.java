package com.app.doc;

import java.util.ArrayList;

/**
 * One heading of the document outline, recorded when its first line is painted (Line2).
 */
public class OutlineEntry {
    /** the heading paragraph; target and node name the same paragraph */
    public Group cell;
    public Group target;
    public Group node;
    public int level;
    /** 0-based page, its copy for the JPD writer, and the position on the page */
    public int page;
    public int pageIndex;
    public int x;
    public int y;
    public int offset;
    public int order;
    public String label;
    /**
     * extra starts as an empty string rather than null, so it can be read or appended to without a
     * null check.
     */
    public String extra = "";
    /** sub-headings, or null */
    public ArrayList children;

    public OutlineEntry(Group cell) {
        this.cell = cell;
        this.target = cell;
        this.node = cell;
        // level is copied once here, so a later change to cell.level does not reach this entry.
        this.level = cell.level;
    }

    /**
     * The heading text: the first line's text when set, else the paragraph's text.
     */
    public String getLabel() {
        if (label != null && label.length() > 0) {
            return label;
        }
        return cell.toString().trim();
    }

    public String toString() {
        return getLabel();
    }
}
