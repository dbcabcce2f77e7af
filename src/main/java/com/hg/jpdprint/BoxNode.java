package com.hg.jpdprint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToolBar;

/**
 * Base of the viewer's two views (document view and slide view): the shown document, the toolbar
 * and the tool bar / navigation check items of the context menu.
 */
public abstract class BoxNode {

    /** The viewer showing this view */
    public JpdViewer viewer;
    /** The documents the viewer holds */
    protected ArrayList documents;
    /** The document shown */
    protected PageDocument document;
    protected JToolBar toolBar;
    protected JCheckBoxMenuItem toolBarItem = new JCheckBoxMenuItem(Resource.getString("ToolBar"), true);
    protected JCheckBoxMenuItem navigationItem = new JCheckBoxMenuItem(Resource.getString("Navigation"), true);
    private JFrame frame;
    private boolean appletButton = false;

    public BoxNode(JpdViewer viewer, ArrayList documents) {
        this.viewer = viewer;
        this.documents = documents;
    }

    /** The component that shows the pages */
    public abstract JComponent createPanel();

    /** Shows the given page with x and y in page coordinates */
    public abstract void onEvent(int page, int x, int y);

    public abstract void printDocument();

    /** Horizontal and vertical scale of the shown pages */
    public abstract Point2D getScale();

    public void setDocument(PageDocument document) {
        this.document = document;
        // The title changes only when a frame is attached and the title is not empty. attachFrame
        // applies it again later.
        if (frame != null && document.title.length() > 0) {
            frame.setTitle(document.title + " - " + Resource.getString("JPD Viewer"));
        }
    }

    /** The shown location: [0] page, [1] x, [2] y; the first page when nothing else is known */
    public int[] getRgb() {
        // All three values are zero here: page 0 at x 0, y 0.
        return new int[3];
    }

    public String getTitle() {
        return document != null ? document.title : "";
    }

    public void attachFrame(JFrame frame) {
        this.frame = frame;
        if (document != null) setDocument(document);
    }

    /**
     * In an applet the toolbar starts with a button that opens the document in a window of its own.
     */
    public JToolBar getToolBar() {
        // Added at most once however often this is called, and only inside an applet. toolBar must
        // already be set before the first call.
        if (viewer.applet != null && !appletButton) {
            appletButton = true;
            JButton b = new JButton(Resource.getIcon("xdoc"));
            b.setToolTipText(Resource.getString("NewWindow"));
            b.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    JpdFrame f = new JpdFrame();
                    // The anonymous class reads the field at click time, so it opens the document
                    // shown then, not the one shown when the button was made.
                    f.viewer.showDocument2(document);
                    f.setBounds(0, 0, 800, 600);
                    f.setVisible(true);
                }
            });
            // Index 0 places the button before every other toolbar item.
            toolBar.add(b, 0);
        }
        return toolBar;
    }

    protected void addSeparator() {
        toolBar.addSeparator();
    }

    public boolean isToolBarSelected() {
        return toolBarItem.isSelected();
    }

    public void setToolBarSelected(boolean b) {
        toolBarItem.setSelected(b);
    }

    public boolean isNavigationSelected() {
        return navigationItem.isSelected();
    }

    public void setNavigationSelected(boolean b) {
        navigationItem.setSelected(b);
    }

    /** The heading (bookmark) of the shown document with the given name */
    public Column findColumn(String name) {
        return document != null ? document.findColumn(name) : null;
    }

    /**
     * Outlines a shape given in page coordinates on a page drawn at origin with the given scale.
     */
    public static void drawHighlight(Graphics2D g, Shape shape, Point origin, double scaleX, double scaleY) {
        // A page point (x, y) maps to (origin.x + x * scaleX, origin.y + y * scaleY). Example:
        // (10, 20) at scale 2 from origin (5, 5) lands on (25, 45).
        AffineTransform at = new AffineTransform();
        at.translate(origin.x, origin.y);
        at.scale(scaleX, scaleY);
        Shape s = at.createTransformedShape(shape);
        // Drawing on a copy leaves the caller's color and stroke unchanged.
        Graphics2D g2 = (Graphics2D) g.create();
        // Alpha 40 of 255 gives a faint fill under the solid outline.
        g2.setColor(new Color(0, 0, 255, 40));
        g2.fill(s);
        g2.setColor(Color.BLUE);
        g2.setStroke(new BasicStroke(1));
        g2.draw(s);
        g2.dispose();
    }
}
