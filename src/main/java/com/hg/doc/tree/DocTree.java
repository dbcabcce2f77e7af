/*
 * Document tree over a FileTreeModel, with single selection, dragging enabled and a hidden root.
 * In checkable mode it draws check boxes and flips a node's DocItem selection on each click;
 * otherwise it shows file-type icons. At construction it selects the first row, loads that node's
 * children and expands it. After that, a will-expand listener calls ensureLoaded, so placeholder
 * children are replaced before a node opens.
 */
package com.hg.doc.tree;

import com.app.doc.DocManager;
import com.sollatec.swing.ErrorHandler;
import com.hg.util.HgException;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

public class DocTree extends JTree {
    public DocTree(DocManager dm) {
        this(dm, null, false);
    }
    public DocTree(DocManager dm, String key[]) {
        this(dm, key, false);
    }
    public DocTree(DocManager dm, String key[], boolean checkable) {
        super(new FileTreeModel(dm, key));
        setDragEnabled(true);
        setRootVisible(false);
        DefaultTreeSelectionModel sm = new DefaultTreeSelectionModel();
        sm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setSelectionModel(sm);
        // renderer
        if (checkable) {
            setCellRenderer(new CheckBoxTreeRenderer());
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    toggleSelected(e);
                }
            });
        } else {
            setCellRenderer(new DocTreeRenderer());
        }

        // expand
        setSelectionRow(0);
        DocItemNode sel;
        if (getSelectionPath() != null) {
            sel = (DocItemNode) this.getSelectionPath().getLastPathComponent();
        } else {
            sel = (DocItemNode) ((DefaultMutableTreeNode) this.getModel()
                    .getRoot()).getChildAt(0);
        }
        try {
            // Loads directly rather than through ensureLoaded, so the node's loaded flag stays
            // false.
            sel.loadChildren();
            this.expandRow(0);
            // Children were added to the nodes without model events, so the UI is reset to make
            // the tree read the model again.
            this.updateUI();
        } catch (HgException e) {
            ErrorHandler.showError(e);
        }

        // path listener, load children when expand
        addTreeWillExpandListener(new TreeWillExpandListener() {

            // Errors are only shown and are not turned into a veto, so the node still expands even
            // if loading failed.
            public void treeWillExpand(TreeExpansionEvent event)
                    throws ExpandVetoException {
                DocItemNode node = (DocItemNode) event.getPath()
                        .getLastPathComponent();
                try {
                    node.ensureLoaded();
                } catch (Exception e) {
                    ErrorHandler.showError(e);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent event)
                    throws ExpandVetoException {
            }
        });
    }

    /**
     * getRowForLocation gives -1 off any row, so clicks on empty space do nothing. A click
     * anywhere on a row toggles it. The check state lives in the DocItem, so a repaint is needed
     * to redraw the icon.
     */
    protected void toggleSelected(MouseEvent e) {
        int row = getRowForLocation(e.getX(), e.getY());
        if (row >= 0) {
            DocItemNode node = (DocItemNode) getPathForRow(row)
                    .getLastPathComponent();
            DocItem item = (DocItem) node.getUserObject();
            item.setSelected(!item.isSelected());
            repaint();
        }
    }
}
