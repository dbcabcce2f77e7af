/*
 * Makes the tree root a BookmarkNode wrapped around an OutlineGroup built from the outline list
 * and root label, and keeps that same list in outlines.
 */
package com.hg.jpdprint;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

public class BookmarkTreeModel extends DefaultTreeModel {
    public ArrayList outlines;
    public BookmarkTreeModel(ArrayList outlines, String root) {
        super(new BookmarkNode(new OutlineGroup(outlines, root)));
        this.outlines = outlines;
    }
}
