/*
 * Keeps the default tree cell look, but for a node whose DocItem is a DocFile marked as a file it
 * sets an icon chosen from the item's name by Icons.getFileTypeIcon. Folders and all other nodes
 * keep the default open, closed or leaf icons.
 */
package com.hg.doc.tree;

import com.sollatec.swing.Icons;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

@SuppressWarnings("serial")
class DocTreeRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        DefaultTreeCellRenderer ren = (DefaultTreeCellRenderer) super
                .getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
                        row, hasFocus);
        if (value instanceof DocItemNode) {
            DocItem item = (DocItem) ((DocItemNode) value).getUserObject();
            // The instanceof test runs first, so items that are not DocFile objects are never
            // cast.
            if ((((DocItemNode) value).getUserObject() instanceof DocFile)
                    && ((DocFile) ((DocItemNode) value).getUserObject()).isFile) {
                ren.setIcon(Icons.getFileTypeIcon(item.name));
            }
        }
        return ren;
    }
}
