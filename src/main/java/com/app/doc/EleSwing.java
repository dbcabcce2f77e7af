/*
 * Draws a Swing widget as a static picture inside the element's bounds. Each paint reads the type,
 * value, font, color and border attributes. A cached JComponent is rebuilt only when one of them
 * differs from the last build. The value string is parsed per type: as lines, a comma list, a
 * CSV-like table or a tab-indented tree. The widget is then sized to the element, oriented by its
 * aspect ratio and printed with its children onto the Graphics2D. Any exception is drawn as red
 * text instead of the widget.
 */
package com.app.doc;

import com.hg.jpdprint.CalendarPanel;
import com.sollatec.swing.FontFactory;
import com.sollatec.swing.Icons;
import com.sollatec.swing.MapTableModel;
import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class EleSwing extends ExtEle {

    /**
     * Attribute values from the last rebuild, compared on every paint to decide whether the cached
     * component can be reused.
     */
    private String compType = "";
    private String value = "";
    private String border = "";
    private String fontName = "";
    private String fontColor = "";
    /**
     * Widget's own background, kept while a fill makes it transparent so it can be put back when
     * the fill is removed.
     */
    private Color savedBackground = null;
    /**
     * Widget reused across paints until an attribute changes.
     */
    private JComponent component = null;
    /**
     * Font applied by setComponentStyle; its size also serves as the cached font size in the
     * rebuild test.
     */
    private Font font;
    /**
     * Fully transparent (alpha 0) instance; the background check compares against this exact
     * object.
     */
    private static final Color transparentColor = new Color(0, 0, 0, 0);

    public void paint(Graphics2D g) {
        JComponent c;
        try {
            String compType = getAttribute("compType", "text");
            String value = printEval(getAttribute("value", ""));

            String fontName = getAttribute("fontName", "");
            String fontColor = getAttribute("fontColor", "");
            // Falls back to TextRun2.defaultFontSize when fontSize is missing or not a number.
            int fontSize = ValueConverter.toInt((Object) getAttribute("fontSize", ""), TextRun2.defaultFontSize);
            String border = getAttribute("border", "");

            // The null check comes first, so font.getSize() is only reached once a build has set
            // font.
            if (component == null || !compType.equals(this.compType) || !value.equals(this.value)
                    || !border.equals(this.border) || !fontName.equals(this.fontName)
                    || !fontColor.equals(this.fontColor) || fontSize != font.getSize()) {
                font = new Font("", Font.PLAIN, 14);
                this.compType = compType;
                this.value = value;
                this.fontColor = fontColor;
                this.fontName = fontName;
                Color fontColorValue = ColorUtil.parseColor(fontColor, null);
                // The requested font is passed to FontFactory together with the value text that
                // will be displayed in it.
                font = FontFactory.getDisplayableFont(new Font(this.fontName, Font.PLAIN, fontSize), value);

                this.border = border;
                this.savedBackground = null;

                if (this.compType.equals("button")) {
                    component = new JButton(this.value);
                } else if (this.compType.equals("label")) {
                    component = new JLabel(this.value);
                } else if (this.compType.equals("text")) {
                    component = new JTextField(this.value);
                } else if (this.compType.equals("textarea")) {
                    // Text areas are wrapped in a scroll pane; styling later reaches the text area
                    // through the viewport.
                    component = new JTextArea(this.value);
                    component = new JScrollPane(component);
                } else if (this.compType.equals("spinner")) {
                    JSpinner spinner = new JSpinner();
                    spinner.setEditor(new JSpinner.NumberEditor(spinner));
                    // The value is read as an integer and shown through a number editor.
                    spinner.setValue(new Integer(ValueConverter.parseInt(this.value)));
                    component = spinner;
                } else if (this.compType.equals("password")) {
                    component = new JPasswordField(this.value);
                } else if (this.compType.equals("combo")) {
                    JComboBox comboBox = new JComboBox();
                    // The combo holds a single item: the whole value string.
                    comboBox.addItem(this.value);
                    component = comboBox;
                } else if (this.compType.equals("list")) {
                    JList list = new JList(this.value.split("\n"));
                    component = new JScrollPane(list);
                } else if (this.compType.equals("check")) {
                    // Value has the form "Text,true"; any second part other than "true", or none
                    // at all, leaves the box unselected.
                    String[] params = this.value.split(",");
                    JCheckBox checkBox = new JCheckBox(params[0]);
                    checkBox.setSelected(params.length > 1 && params[1].equals("true"));
                    component = checkBox;
                } else if (this.compType.equals("radio")) {
                    String[] params = this.value.split(",");
                    JRadioButton radioButton = new JRadioButton(params[0]);
                    radioButton.setSelected(params.length > 1 && params[1].equals("true"));
                    component = radioButton;
                } else if (this.compType.equals("progress")) {
                    // Wider than tall gives horizontal, otherwise vertical (a square is vertical);
                    // the range is fixed at 0 to 100.
                    component = new JProgressBar(
                            getWidth() > getHeight() ? JProgressBar.HORIZONTAL : JProgressBar.VERTICAL,
                            0, 100);
                    // A value that does not parse leaves the bar at its initial 0.
                    try {
                        ((JProgressBar) component).setValue(ValueConverter.parseInt(this.value));
                        ((JProgressBar) component).setStringPainted(true);
                    } catch (Exception e) {
                        // Ignoriere Fehler
                    }
                } else if (this.compType.equals("slider")) {
                    // Slider over 0 to 100, major ticks every 10 and minor every 1; whether ticks
                    // are shown is decided later from the size.
                    component = new JSlider(
                            getWidth() > getHeight() ? JSlider.HORIZONTAL : JSlider.VERTICAL,
                            0, 100, 0);
                    ((JSlider) component).setMajorTickSpacing(10);
                    ((JSlider) component).setMinorTickSpacing(1);
                    try {
                        ((JSlider) component).setValue(ValueConverter.parseInt(this.value));
                    } catch (Exception e) {
                        // Ignoriere Fehler
                    }
                } else if (this.compType.equals("table")) {
                    // First line holds the comma-separated headers, each later line is a row;
                    // cells are keyed by column index as a string. Example: "A,B\n1,2,3" gives
                    // columns A and B and the row {"0":"1","1":"2"}; the extra "3" is dropped and
                    // short rows just lack keys.
                    if (this.value.length() > 0) {
                        String[] rows = this.value.split("\n");
                        String[] columns = rows[0].split(",");
                        String[] columnIndexes = new String[columns.length];
                        for (int i = 0; i < columns.length; i++) {
                            columnIndexes[i] = String.valueOf(i);
                        }
                        ArrayList<Map<String, String>> data =
                                new ArrayList<Map<String, String>>();
                        for (int i = 1; i < rows.length; i++) {
                            HashMap<String, String> rowData = new HashMap<String, String>();
                            String[] rowValues = rows[i].split(",");
                            for (int j = 0; j < columns.length && rowValues.length > j; j++) {
                                rowData.put(String.valueOf(j), rowValues[j]);
                            }
                            data.add(rowData);
                        }
                        JTable table = new JTable(new MapTableModel(columnIndexes, columns, null, data));
                        table.setRowHeight(20);
                        JScrollPane scroll = new JScrollPane(table);
                        // The header is styled separately because it is shown in the scroll pane's
                        // column header, not in its viewport.
                        setComponentStyle((Component) table.getTableHeader(), fontColorValue);
                        scroll.setColumnHeaderView(table.getTableHeader());
                        component = scroll;
                    }
                } else if (this.compType.equals("tree")) {
                    if (this.value.length() > 0) {
                        // Value is a tab-indented outline; the synthetic root is hidden and every
                        // row is expanded. Each expandRow call can add rows, so getRowCount is
                        // re-read on every pass.
                        JTree tree = new JTree(buildTree(this.value));
                        tree.setRootVisible(false);
                        for (int i = 0; i < tree.getRowCount(); i++) {
                            tree.expandRow(i);
                        }
                        component = new JScrollPane(tree);
                    }
                } else if (this.compType.equals("scrollbar")) {
                    // Scrollbar with value 0, extent 0 and range 0 to 100, oriented by aspect
                    // ratio like the other sliders.
                    component = new JScrollBar(
                            getWidth() > getHeight() ? JScrollBar.HORIZONTAL : JScrollBar.VERTICAL,
                            0, 0, 0, 100);
                    try {
                        ((JScrollBar) component).setValue(ValueConverter.parseInt(this.value));
                    } catch (Exception e) {
                        // Ignoriere Fehler
                    }
                } else if (this.compType.equals("toolbar")) {
                    // Each non-empty line becomes a styled button, and a line holding only "|"
                    // becomes a separator.
                    JToolBar toolBar = new JToolBar(
                            getWidth() > getHeight() ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
                    String[] lines = this.value.split("\n");
                    for (int l = 0; l < lines.length; l++) {
                        if (lines[l].length() > 0) {
                            if (lines[l].equals("|")) {
                                Icons.addToolBarSeparator(toolBar);
                            } else {
                                JButton button = new JButton(lines[l]);
                                setComponentStyle((Component) button, fontColorValue);
                                toolBar.add(button);
                            }
                        }
                    }
                    component = toolBar;
                } else if (this.compType.equals("menubar")) {
                    // Each non-empty line becomes one top-level menu title.
                    JMenuBar menuBar = new JMenuBar();
                    String[] lines = this.value.split("\n");
                    for (int l = 0; l < lines.length; l++) {
                        if (lines[l].length() > 0) {
                            JMenu menu = new JMenu(lines[l]);
                            setComponentStyle((Component) menu, fontColorValue);
                            menuBar.add(menu);
                        }
                    }
                    component = menuBar;
                } else if (this.compType.equals("menu")) {
                    // Same line format as the toolbar: "|" adds a separator, other non-empty lines
                    // add items.
                    JPopupMenu menu = new JPopupMenu();
                    String[] lines = this.value.split("\n");
                    for (int l = 0; l < lines.length; l++) {
                        if (lines[l].length() > 0) {
                            if (lines[l].equals("|")) {
                                menu.addSeparator();
                            } else {
                                JMenuItem item = new JMenuItem(lines[l]);
                                setComponentStyle((Component) item, fontColorValue);
                                menu.add(item);
                            }
                        }
                    }
                    component = menu;
                } else if (this.compType.equals("split")) {
                    // Two empty buttons act as the panes; the value is the divider location in
                    // pixels.
                    JSplitPane splitPane = new JSplitPane(
                            getWidth() > getHeight() ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
                            new JButton(), new JButton());
                    splitPane.setOneTouchExpandable(true);
                    splitPane.setDividerLocation(ValueConverter.parseInt(this.value));
                    component = splitPane;
                } else if (this.compType.equals("tab")) {
                    JTabbedPane tabbedPane = new JTabbedPane();
                    String[] lines = this.value.split("\n");
                    for (int l = 0; l < lines.length; l++) {
                        if (lines[l].length() > 0) {
                            // One tab per non-empty line, each with an empty label as content.
                            tabbedPane.addTab(lines[l], new JLabel());
                        }
                    }
                    component = tabbedPane;
                } else if (this.compType.equals("border")) {
                    // Plain panel whose border is replaced below by a titled border carrying the
                    // value.
                    component = new JPanel();
                } else if (this.compType.equals("frame")) {
                    // Resizable, closable, maximizable and iconifiable; the dialog variant below
                    // is only closable.
                    component = new JInternalFrame(this.value, true, true, true, true);
                } else if (this.compType.equals("dialog")) {
                    component = new JInternalFrame(this.value, false, true, false, false);
                } else if (this.compType.equals("filechooser")) {
                    JFileChooser fileChooser = new JFileChooser();
                    // The value is taken as the path of the preselected file.
                    fileChooser.setSelectedFile(new File(this.value));
                    component = fileChooser;
                } else if (this.compType.equals("colorchooser")) {
                    JColorChooser colorChooser = new JColorChooser();
                    // Value parsed as a color, white if it cannot be parsed.
                    colorChooser.setColor(ColorUtil.parseColor(this.value, Color.WHITE));
                    component = colorChooser;
                } else if (this.compType.equals("calendar")) {
                    CalendarPanel calendarPanel = new CalendarPanel();
                    // Value parsed as a date, the current date if it cannot be parsed.
                    calendarPanel.applyDate(ValueConverter.toDate(this.value, new Date()));
                    component = calendarPanel;
                } else if (this.compType.length() > 0) {
                    // Any other non-empty type is taken as a fully qualified class name, loaded
                    // without initialization and required to be a JComponent. It is created
                    // through its no-argument constructor, and the value becomes its tooltip. A
                    // failure here ends in the red error text.
                    Class<? extends JComponent> componentClass = Class
                            .forName(this.compType, false, EleSwing.class.getClassLoader())
                            .asSubclass(JComponent.class);
                    component = (JComponent) componentClass.newInstance();
                    ((JComponent) component).setToolTipText(this.value);
                }

                if (component != null) {
                    // For scroll panes, font and color go to the viewed component so the inner
                    // content carries them.
                    if (component instanceof JScrollPane) {
                        if (((JScrollPane) component).getViewport().getView() != null) {
                            setComponentStyle(((JScrollPane) component).getViewport().getView(), fontColorValue);
                        }
                    } else {
                        setComponentStyle((Component) component, fontColorValue);
                    }

                    // Only these four border names are recognized; labels with none of them get
                    // 2-pixel empty padding.
                    if (this.border.equals("raised")) {
                        component.setBorder(BorderFactory.createRaisedBevelBorder());
                    } else if (this.border.equals("lower")) {
                        component.setBorder(BorderFactory.createLoweredBevelBorder());
                    } else if (this.border.equals("etche")) {
                        component.setBorder(BorderFactory.createEtchedBorder());
                    } else if (this.border.equals("empty")) {
                        component.setBorder(BorderFactory.createEmptyBorder());
                    } else if (compType.equals("label")) {
                        component.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                    }
                    // The title is drawn around whatever border was chosen above and uses the
                    // element font.
                    if (this.compType.equals("border")) {
                        TitledBorder titledBorder = BorderFactory
                                .createTitledBorder(component.getBorder(), this.value);
                        titledBorder.setTitleFont(font);
                        component.setBorder(titledBorder);
                    }
                }
            }
            // Size and orientation are updated on every paint, since the element can be resized
            // without any attribute changing.
            if (component != null) {
                c = component;
                c.setSize(getWidth(), getHeight());

                this.compType = compType;
                this.value = value;
                this.border = border;

                if (this.compType.equals("progress")) {
                    ((JProgressBar) c)
                            .setOrientation(getWidth() > getHeight() ? JProgressBar.HORIZONTAL
                                    : JProgressBar.VERTICAL);
                } else if (this.compType.equals("slider")) {
                    ((JSlider) c)
                            .setOrientation(getWidth() > getHeight() ? JSlider.HORIZONTAL
                                    : JSlider.VERTICAL);
                    // Ticks and labels are shown only when the cross dimension is at least 48. For
                    // example 200×50 shows them, 200×40 hides them, and a square never shows them
                    // because neither comparison holds.
                    if ((getWidth() > getHeight() && getHeight() >= 48)
                            || (getWidth() < getHeight() && getWidth() >= 48)) {
                        ((JSlider) c).setPaintTicks(true);
                        ((JSlider) c).setPaintLabels(true);
                    } else {
                        ((JSlider) c).setPaintTicks(false);
                        ((JSlider) c).setPaintLabels(false);
                    }
                } else if (this.compType.equals("scrollbar")) {
                    ((JScrollBar) c)
                            .setOrientation(getWidth() > getHeight() ? JScrollBar.HORIZONTAL
                                    : JScrollBar.VERTICAL);
                } else if (this.compType.equals("toolbar")) {
                    ((JToolBar) c)
                            .setOrientation(getWidth() > getHeight() ? JToolBar.HORIZONTAL
                                    : JToolBar.VERTICAL);
                } else if (this.compType.equals("split")) {
                    ((JSplitPane) c)
                            .setOrientation(getWidth() > getHeight() ? JSplitPane.HORIZONTAL_SPLIT
                                    : JSplitPane.VERTICAL_SPLIT);
                }
                // With a fill color or fill image the widget background is made transparent so the
                // fill shows through.
                if (getFillColor() != null
                        || getAttribute("fillImg").length() > 0) {
                    // Reference comparison: after an earlier paint set the transparent instance,
                    // it is not saved over the real background.
                    if (c.getBackground() != transparentColor) {
                        savedBackground = c.getBackground();
                    }
                    c.setBackground(transparentColor);
                } else if (savedBackground != null) {
                    c.setBackground(savedBackground);
                }
                paintComponentTree(g, c);
            }
        } catch (Exception e) {
            // Errors are drawn in red at baseline 14 in place of the widget.
            g.setFont(FontFactory.getFont("", Font.PLAIN, 14.0F));
            g.setColor(Color.RED);
            g.drawString(e.getMessage(), 0, 14);
        }
    }

    /**
     * Uses the font field, so it must run after font is set for the current build; a null color
     * keeps the default foreground.
     */
    private void setComponentStyle(Component component, Color fontColor) {
        component.setFont(font);
        if (fontColor != null) {
            component.setForeground(fontColor);
        }
    }

    /**
     * Every tab character in a line counts toward its level. Lines with no tabs become children of
     * the root, and each builds its own subtree. Example: "A\n\tB\n\t\tC\nD" gives A containing B
     * containing C, then D.
     */
    private TreeModel buildTree(String doc) {
        String[] lines = doc.split("\n");
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("JTree");
        int count = 0;
        for (int l = 0; l < lines.length; l++) {
            int level = 0;
            for (int i = 0; i < lines[l].length(); i++) {
                if (lines[l].charAt(i) == '\t') {
                    level++;
                }
            }
            if (level == 0) {
                rootNode.add(buildTreeNode(lines, l, level));
            }
        }
        return new DefaultTreeModel(rootNode);
    }

    /**
     * Scans the following lines: those exactly one level deeper become children through recursion,
     * and deeper ones are passed over by this call. The scan stops at the first line at the same
     * or a shallower level, which ends this node's subtree.
     */
    private DefaultMutableTreeNode buildTreeNode(String[] lines, int row, int level) {
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(lines[row]);
        int count = 0;
        for (int l = row + 1; l < lines.length; l++) {
            int sublevel = 0;
            for (int i = 0; i < lines[l].length(); i++) {
                if (lines[l].charAt(i) == '\t') {
                    sublevel++;
                }
            }
            if (sublevel == level + 1) {
                treeNode.add(buildTreeNode(lines, l, sublevel));
            } else if (sublevel <= level) {
                break;
            }
        }
        return treeNode;
    }

    /**
     * The component is never added to a displayed window here, so doLayout has to be called to
     * position children for the current size. After printing the container, visible JComponent
     * children are visited recursively.
     */
    private void paintComponentTree(Graphics g, JComponent c) {
        c.doLayout();
        c.print(g);
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component component = c.getComponent(i);
            component.doLayout();
            if (component instanceof JComponent && component.isVisible()) {
                // The child graphics is translated to the child's position and clipped to its
                // bounds, then disposed once that subtree is done.
                Graphics2D childGraphics = (Graphics2D) g.create(component.getX(), component.getY(),
                        component.getWidth(), component.getHeight());
                paintComponentTree(childGraphics, (JComponent) component);
                childGraphics.dispose();
            }
        }
    }
}
