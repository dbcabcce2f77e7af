/*
 * Provides a toolbar input whose value is an icon index from 0 to 16, chosen from a popup of 16x16
 * gray swatches. Index 0 is a solid gray square, and 1 to 16 are gradient fills laid out 4x4. The
 * popup and its buttons are static and shared by every instance. commitText() points the static
 * selectionListener at the calling instance, so a click sets that instance's text to the chosen
 * index, fires a change and closes the popup.
 */
package com.app.doc;

import com.sollatec.swing.InputToolBar2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class IconChooserButton extends InputToolBar2 {
    public static JPopupMenu popup;

    public static ImageIcon[] icons = new ImageIcon[17];
    static {
        // The shared buttons call whatever listener is current at click time, so one popup serves
        // all instances.
        ActionListener selectionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (IconChooserButton.selectionListener != null) {
                    IconChooserButton.selectionListener.actionPerformed(e);
                }

                popup.setVisible(false);
            }
        };

        for (int i = 0; i < icons.length; i++) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) image.getGraphics();
            if (i > 0) {
                // The gradient's two arguments are a row and a column in the 4x4 grid: i=6 gives
                // (1, 1) and i=16 gives (3, 3).
                GradientPaints.fillShapeGradient(g2, (i - 1) / 4, (i - 1) % 4, new Rectangle(0, 0, 16, 16), Color.GRAY,
                        Color.WHITE);
            } else {
                g2.setColor(Color.GRAY);
                g2.fillRect(0, 0, 16, 16);
            }
            g2.dispose();
            icons[i] = new ImageIcon(image);
        }

        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        {
            JButton btn = new JButton();
            btn.setIcon(icons[0]);
            btn.addActionListener(selectionListener);
            popup.add(btn, BorderLayout.NORTH);
        }
        JPanel p = new JPanel(new GridLayout(4, 4));
        for (int i = 1; i < icons.length; i++) {
            JButton btn = new JButton(icons[i]);
            btn.addActionListener(selectionListener);
            p.add(btn);
        }
        popup.add(p, BorderLayout.CENTER);
    }

    public void setText2(String text) {
        super.setText2(text);
        try {
            int index = Integer.parseInt(text);
            // Non-numeric text or an index outside 0 to 16 falls back to the solid gray icon.
            button.setIcon(icons[index]);
        } catch (Exception e) {
            button.setIcon(icons[0]);
        }
    }

    protected void commitText() {
        // This runs on each popup opening, so the selection always goes to the instance that
        // opened it last.
        selectionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IconChooserButton.this.setText2(String.valueOf(indexOfIcon((JButton) e.getSource())));
                IconChooserButton.this.fireChanged();
            }
        };

        popup.show(this, 0, getHeight());
    }

    public static int indexOfIcon(JButton btn) {
        for (int i = 0; i < icons.length; i++) {
            // ImageIcon does not override equals, so this matches the exact icon instance that
            // each popup button shares. An unknown icon yields 0.
            if (btn.getIcon().equals(icons[i])) {
                return i;
            }
        }

        return 0;
    }

    public static JComponent anchor;
    public static ActionListener selectionListener;

}
