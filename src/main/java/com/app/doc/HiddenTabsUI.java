/*
 * Tabbed pane UI that hides the tab strip: the tab area height is forced to zero and the content
 * border's top edge is not painted.
 */
package com.app.doc;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

final class HiddenTabsUI extends BasicTabbedPaneUI {
    final DocBuilder editor;

    HiddenTabsUI(DocBuilder editor) {
        this.editor = editor;
    }

    protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
        return 0;
    }

    protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {}
}
