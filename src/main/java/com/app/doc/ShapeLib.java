/*
 * Runs a shape chooser dialog whose result is a shape definition string. The built-in tab lists
 * shapes parsed from the "shape" resource plus those from extension library classes named in
 * system properties. The custom tab builds a ShapeLibrary the first time any tab change happens.
 * resolve() stores the preselected name, clears the result, shows the dialog and returns the
 * result. That result is set either by confirm() or by the draw button's editor.
 */
package com.app.doc;

import com.sollatec.swing.Resource;
import com.hg.util.Log;
import com.hg.util.SysMgr;
import com.hg.xdoc.XShapeLib;

import java.awt.BorderLayout;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ShapeLib extends BaseMailDialog implements ImageSource, MouseListener {
    private JButton addButton;
    public static final String DEFAULT_LIB_FILE = "shapelib.xdoc";

    /**
     * 选择一个图形，返回图形的定义字符串。
     * 
     * @param shapeName
     *            预选图形的名字，用于编辑。
     * @return 选择的图形的定义字符串。
     */
    public String resolve(String shapeName) {
        // DrawShapeAction passes this name to the shape editor.
        this.shapeName = shapeName;
        result = null;
        setVisible(true);
        // Stays null when the dialog is closed without confirming or without a confirmed drawing.
        return result;
    }

    protected ArrayList createButtons() {
        addButton = new JButton("绘制", Resource.getIcon("edit"));
        // The draw button is placed first, ahead of the base dialog's buttons.
        addButton.addActionListener(new DrawShapeAction(this, this));

        ArrayList buttons = super.createButtons();
        buttons.add(0, addButton);
        return buttons;
    }

    public ShapeLib(DocBuilder owner) {
        super(owner);

        parent = owner;

        // The content is built once, here at construction, not on each showing.
        beforeShow();
        setModal(true);
    }

    public void loadShapes() {
        ArrayList list = new ArrayList();

        // 标准文件
        try {
            // Each resource line is one path string. A read or parse failure stops loading
            // silently and keeps the shapes already read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(ResourceLoader.openResource(
                    "shape")));
            String line = null;
            while ((line = reader.readLine()) != null) {
                list.add(GraphicsUtil.parsePath(line));
            }
            reader.close();
        } catch (Throwable t) {
        }

        // 扩展图形
        String libs = "";
        // When doc.sxShapeLib is set, it replaces doc.xShapeLib entirely rather than adding to it.
        if (SysMgr.getProperty("doc.sxShapeLib", "").length() > 0) {
            libs = SysMgr.getProperty("doc.sxShapeLib", "");
        } else {
            libs = SysMgr.getProperty("doc.xShapeLib", "");
        }
        if (libs.length() > 0) {
            String[] ls = libs.split(",");
            for (int i = 0; i < ls.length; i++) {
                try {
                    Class clazz = Class.forName(ls[i]);
                    // Each library may supply Shape objects, path strings or both, and all are
                    // appended. A library that fails is logged and skipped.
                    XShapeLib xl = (XShapeLib) clazz.newInstance();
                    Shape[] shapes = xl.getShapes();
                    if (shapes != null) {
                        for (int j = 0; j < shapes.length; j++) {
                            list.add(shapes[j]);
                        }
                    }
                    String[] strs = xl.getStrShapes();
                    if (strs != null) {
                        for (int j = 0; j < strs.length; j++) {
                            list.add(GraphicsUtil.parsePath(strs[j]));
                        }
                    }
                } catch (Throwable t) {
                    Log.error("初始化扩展图形库" + ls[i] + "失败:" + t.getMessage());
                }
            }
        }

        // The list holds Shape objects, which the list renders through this dialog's toImage().
        shapeList.setListData(list.toArray());
    }

    public void beforeShow() {
        setTitle("图形选择");

        shapeList = new TooltipList(this);
        shapeList.setDetailed(false);
        shapeList.tooltipEnabled = false;
        loadShapes();
        shapeList.addMouseListener(this);

        tabs = new JTabbedPane();
        tabs.addTab("内置", new JScrollPane(shapeList));
        // The null placeholder is replaced by the ShapeLibrary on the first tab change.
        tabs.addTab("自定义", null);
        // Every tab change calls this, including switching back to tab 0; showCustomTab() builds
        // the library only once.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                showCustomTab();
            }
        });

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        setSize(520, 420);
        centerOnScreen();
    }

    protected void showCustomTab() {
        if (shapeLibrary == null) {
            String shapeLib = AppSettings.getString("shapeLib", ShapeLibrary.defaultFileName);
            shapeLibrary = new ShapeLibrary(parent, shapeLib);
            // A double-click in the custom list also confirms, through mouseClicked.
            shapeLibrary.list.addMouseListener(this);
            tabs.setComponentAt(1, shapeLibrary);
        }
    }

    DocBuilder parent;
    public ShapeLibrary shapeLibrary;
    private JTabbedPane tabs;
    private TooltipList shapeList;
    String result;
    String shapeName;

    public void confirm() {
        // With nothing selected, the first built-in shape is chosen, and its Shape is converted to
        // path text.
        if (tabs.getSelectedIndex() == 0) {
            if (shapeList.getSelectedIndex() < 0) {
                shapeList.setSelectedIndex(0);
            }
            Shape shape = (Shape) shapeList.getSelectedValue();
            result = GraphicsUtil.shapeToPath(shape);
        } else {
            // With no custom selection the dialog stays open.
            result = shapeLibrary.getSelectedShapeText();
            if (result == null) {
                return;
            }
        }
        super.confirm();
    }

    public BufferedImage toImage(Object shape) {
        return GraphicsUtil.shapeToImage((Shape) shape);
    }

    /**
     * A double-click on either list confirms the current selection.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            confirm();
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

    /**
     * Switches to the custom tab and opens the library file at shapePath in it.
     */
    public void load(String shapePath) {
        // Selecting tab 1 fires the change listener, which builds shapeLibrary before openLibrary
        // uses it.
        tabs.setSelectedIndex(1);
        shapeLibrary.openLibrary(shapePath);
    }
}
