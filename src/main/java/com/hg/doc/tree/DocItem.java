/*
 * Base data object held by each tree node, with a display name, a check state and a view component
 * built on first use. loadChildren, createView, createPopupMenu and createToolBar return empty
 * defaults for subclasses to replace. getView builds the view once and caches it, while resetView
 * rebuilds it every time it is called.
 */
package com.hg.doc.tree;

import com.hg.util.HgException;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class DocItem {
    public String name = "";
    private boolean selected;

    // loaded
    protected boolean loaded = false;

    // document view
    protected Component view;

    public DocItem() {

    }

    public DocItem(String name) {
        this.name = name;
    }

    /**
     * JTree's default text for a DefaultMutableTreeNode comes from its user object's toString, so
     * this name is the label shown.
     */
    public String toString() {
        return name;
    }

    /**
     * DocItemNode casts each element to MutableTreeNode, so overrides must return tree nodes, not
     * plain items.
     */
    public ArrayList loadChildren() throws HgException {
        return new ArrayList();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public Component createView() {
        return new JPanel();
    }

    public Component getView() throws HgException {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public JPopupMenu createPopupMenu() {
        return new JPopupMenu();
    }

    public JToolBar createToolBar() {
        return new JToolBar();
    }

    public void onShow() {
    }

    public void resetView() {
        view = createView();
    }
}
