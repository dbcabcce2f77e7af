/*
 * Modal dialog for choosing a shape code and a transform. beforeShow fills a combo box with four
 * transforms and a list with shapes read from the "dshape" resource. chooseTransform resets the
 * result, shows the dialog and, because the dialog is modal, returns only after it closes. confirm
 * sets the result from the current selections before calling the superclass confirm, so the result
 * stays null if confirm never runs. The dialog passes itself to TooltipList and, as the
 * ImageSource, turns each Shape entry into an image.
 */
package com.app.doc;

import com.sollatec.swing.EditableComboBox;

import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JScrollPane;

public class ShapeTransformDialog extends BaseMailDialog implements ImageSource {
    private String result;
    private ArrayList codes;
    private EditableComboBox transformBox;
    private TooltipList shapeList;
    public ShapeLibrary shapePreview;

    public String chooseTransform() {
        result = null;
        setVisible(true);
        return result;
    }

    public ShapeTransformDialog(DocBuilder f) {
        super(f);
        beforeShow();
        setModal(true);
    }

    public void beforeShow() {
        setTitle("图形变形");
        transformBox = new EditableComboBox();
        transformBox.addItem("垂直挤压");
        transformBox.addItem("水平挤压");
        transformBox.addItem("垂直翻转");
        transformBox.addItem("水平翻转");
        ArrayList pa = new ArrayList();
        codes = new ArrayList();
        try {
            // A missing resource or a bad line ends reading without an error, and the list keeps
            // whatever was read before the failure.
            BufferedReader br = new BufferedReader(new InputStreamReader(ResourceLoader.openResource("dshape")));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // each line: shape code, path
                String[] values = line.split(",");
                // codes and the list data are filled in the same order, so a list index picks its
                // code in confirm.
                codes.add(values[0]);
                pa.add(GraphicsUtil.parsePath(values[1]));
            }
            br.close();
        } catch (Throwable t) {
        }
        shapeList = new TooltipList(this);
        shapeList.tooltipEnabled = false;
        shapeList.setListData(pa.toArray());
        shapeList.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                // A double click confirms with the current selection.
                if (e.getClickCount() == 2) {
                    ShapeTransformDialog.this.confirm();
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });
        getContentPane().add(transformBox, "North");
        getContentPane().add(new JScrollPane(shapeList), "Center");
        getContentPane().add(createButtonPanel(), "South");
        setSize(340, 420);
        centerOnScreen();
    }

    public void confirm() {
        if (shapeList.getSelectedIndex() >= 0) {
            // With no shape selected, the code part is an empty string.
            result = codes.get(shapeList.getSelectedIndex()).toString();
        } else {
            result = "";
        }
        // Index 0 keeps the bare code. Index 1 appends ",h", so code "a" gives "a,h" (or ",h" with
        // no shape). Indexes 2 and 3 discard the shape and give "invertY" or "invertX".
        if (transformBox.getSelectedIndex() == 1) {
            result = new StringBuffer(String.valueOf(result)).append(",h").toString();
        } else if (transformBox.getSelectedIndex() == 2) {
            result = "invertY";
        } else if (transformBox.getSelectedIndex() == 3) {
            result = "invertX";
        }
        super.confirm();
    }

    @Override
    public BufferedImage toImage(Object o) {
        return GraphicsUtil.shapeToImage((Shape) o);
    }
}
