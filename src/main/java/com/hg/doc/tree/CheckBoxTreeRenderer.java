/*
 * Draws a check box in place of each document node's usual tree icon, showing whether the node's
 * DocItem is selected. The constructor prints one off-screen 16x16 JCheckBox twice, checked and
 * then unchecked, into images and keeps them as two icons. On each render call the default
 * renderer first sets text and colors, and then the icon is swapped for DocItemNode values only.
 */
package com.hg.doc.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

@SuppressWarnings("serial")
class CheckBoxTreeRenderer extends DefaultTreeCellRenderer {
    private Icon checkedIcon;
    private Icon uncheckedIcon;

    public CheckBoxTreeRenderer() {
        super();
        JCheckBox ck = new JCheckBox();
        ck.setSize(new Dimension(16, 16));
        ck.setBackground(Color.WHITE);

        BufferedImage image = new BufferedImage(16, 16,
                BufferedImage.TYPE_INT_RGB);
        // The same check box is reused for both images, so its state must be set before each print
        // call, because print draws whatever state it currently has.
        ck.setSelected(true);
        ck.print(image.getGraphics());
        checkedIcon = new ImageIcon(image);

        BufferedImage image2 = new BufferedImage(16, 16,
                BufferedImage.TYPE_INT_RGB);
        ck.setSelected(false);
        ck.print(image2.getGraphics());
        uncheckedIcon = new ImageIcon(image2);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        DefaultTreeCellRenderer ren = (DefaultTreeCellRenderer) super
                .getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
                        row, hasFocus);
        // Other nodes, such as the empty placeholder child of an unloaded node, keep the default
        // icon.
        if (value instanceof DocItemNode) {
            DocItem item = (DocItem) ((DocItemNode) value).getUserObject();
            ren.setIcon(item.isSelected() ? checkedIcon : uncheckedIcon);
        }
        return ren;
    }
}
