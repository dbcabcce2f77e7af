/*
 * Extends an input toolbar that holds a path string, adding a vertical strip of buttons: pick a
 * shape through the owner, edit it in ShapeEditorDialog, or mirror it horizontally or vertically.
 * Every button writes its result through applyPath, which sets the text and fires a state change
 * so that listeners see the new path. flipPath parses the text into a Java2D shape and serializes
 * its segments again as M, L, Q, C and Z commands.
 */
package com.app.doc;

import com.sollatec.swing.ActionBase;
import com.sollatec.swing.InputToolBar;
import com.sollatec.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.PathIterator;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class PathToolBar extends InputToolBar {
    DocBuilder owner;

    /**
     * The button handlers read owner only when clicked, so it is assigned right after the other
     * constructor builds them. A toolbar built with the string constructor alone has no owner.
     */
    public PathToolBar(DocBuilder owner) {
        this("");
        this.owner = owner;
    }

    public PathToolBar(String dialpanVersion) {
        super(dialpanVersion);
        JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
        toolBar.setRollover(true);
        toolBar.setFloatable(false);
        toolBar.setBorder(null);
        JButton btn = new JButton(Resource.getIcon("path"));
        btn.setToolTipText("选择图形");
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null result means no shape was chosen, and the text is left unchanged.
                String p = owner.resolveShape(getText());
                if (p != null) {
                    applyPath(p);
                }
            }
        });
        toolBar.add(btn);

        btn = new JButton("", Resource.getIcon("edit"));
        btn.setToolTipText("编辑");
        btn.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                ShapeEditorDialog dlg = new ShapeEditorDialog(owner);
                dlg.open(getText());
                // Only a confirmed dialog replaces the path.
                if (dlg.confirmed) {
                    applyPath(dlg.getFormat());
                }
            }
        });

        toolBar.add(btn);
        toolBar.add(btn);

        // 水平和垂直翻转
        btn = new JButton("", Resource.getIcon("right"));
        btn.setToolTipText("水平翻转");
        btn.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                applyPath(flipPath(getText(), true));
            }
        });
        toolBar.add(btn);

        btn = new JButton("", Resource.getIcon("down"));
        btn.setToolTipText("垂直翻转");
        btn.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                applyPath(flipPath(getText(), false));
            }
        });
        toolBar.add(btn);

        // button is the inherited button. The new strip takes its place on the east side.
        this.remove(button);
        this.add(toolBar, BorderLayout.EAST);
    }

    protected void applyPath(String p) {
        setText(p);
        fireStateChanged();
    }

    /**
     * Mirrors about an axis through the origin, not the shape's own center. Horizontal negates
     * every x (even coordinate index) and vertical negates every y (odd index). For example, 'M 10
     * 20 L 30 40' flipped horizontally gives 'M -10.0 20.0 L -30.0 40.0'. Numbers come out in
     * Java's double text form.
     */
    public static String flipPath(String v, boolean horizontal) {
        Shape path = GraphicsUtil.parsePath(v);
        StringBuffer buf = new StringBuffer();
        PathIterator pi = path.getPathIterator(null);
        while (!pi.isDone()) {
            if (buf.length() > 0) {
                buf.append(" ");
            }
            // A fresh array for each segment. Slots the segment does not use stay zero and are
            // never printed.
            double coords[] = new double[6];
            int type = pi.currentSegment(coords);
            for (int i = 0; i < coords.length; i ++) {
                if (i % 2 == 0 && horizontal  || i % 2 == 1 && !horizontal) {
                    coords[i] = -coords[i];
                }
            }
            switch (type) {
            case PathIterator.SEG_MOVETO:
                buf.append("M " + coords[0] + " " + coords[1]);
                break;
            case PathIterator.SEG_LINETO:
                buf.append("L " + coords[0] + " " + coords[1]);
                break;
            case PathIterator.SEG_QUADTO:
                buf.append("Q " + coords[0] + " " + coords[1] + " "
                           + coords[2] + " " + coords[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                buf.append("C " + coords[0] + " " + coords[1] + " "
                           + coords[2] + " " + coords[3] + " "
                           + coords[4] + " " + coords[5]);
                break;
            case PathIterator.SEG_CLOSE:
                buf.append("Z");
            }
            pi.next();
        }
        return buf.toString();
    }
}
