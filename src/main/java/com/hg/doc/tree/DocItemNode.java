/*
 * Wraps a DocItem as a tree node whose children are loaded only when first needed. An unloaded
 * node gets one empty placeholder child. ensureLoaded then calls loadChildren once, which asks the
 * item for child nodes and rebuilds the item's view. Requests for a view, popup menu or toolbar go
 * to the item, and getActions is appended to both the menu and the toolbar.
 */
package com.hg.doc.tree;

import com.hg.util.HgException;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DocItemNode extends DefaultMutableTreeNode {
    private boolean loaded = false;

    public DocItemNode(DocItem item, boolean loaded) {
        super(item);
        // Without a child the node counts as a leaf, and the tree would give it no expand handle.
        if (!loaded) { // add a fake child
            add(new DefaultMutableTreeNode());
        }
        this.loaded = loaded;
    }

    public DocItemNode(DocItem item) {
        this(item, false);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void ensureLoaded() throws HgException {
        if (!loaded) {
            loadChildren();
            loaded = true;
        }
    }

    /**
     * Clearing first also removes the placeholder. This method leaves the loaded flag alone; only
     * ensureLoaded sets it.
     */
    public void loadChildren() throws HgException {
        DocItem item = (DocItem) getUserObject();
        removeAllChildren();
        ArrayList children = item.loadChildren();
        for (int i = 0; i < children.size(); i++) {
            add((MutableTreeNode) children.get(i));
        }
        // Replaces any view cached by getView, so the next request builds it from the newly loaded
        // state.
        item.resetView();
    }

    public Component getView() throws HgException {
        DocItem item = (DocItem) getUserObject();
        return item.getView();
    }

    public JPopupMenu createPopupMenu() throws HgException {
        DocItem item = (DocItem) getUserObject();
        JPopupMenu menu = item.createPopupMenu();
        ArrayList actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            menu.add((Action) actions.get(i));
        }
        return menu;
    }

    public JToolBar createToolBar() throws HgException {
        DocItem item = (DocItem) getUserObject();
        JToolBar bar = item.createToolBar();
        ArrayList actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            bar.add((Action) actions.get(i));
        }
        return bar;
    }

    /**
     * Empty here; an override supplies actions shared by the popup menu and the toolbar.
     */
    public ArrayList getActions() {
        return new ArrayList();
    }
}
