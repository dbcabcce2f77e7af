/*
 * Non-modal dialog that lets the user pick an image filter from a list and edit its parameters,
 * writing the choice to the builder's focused item as the ":filter" and ":filterParam" properties
 * of its selection. Selecting a list entry swaps the right side of a split pane for that filter's
 * editor, which is created once per filter key and cached; editors come from a matching XImgFilter
 * in ImageFilters2.filters or, failing that, from the built-in FilterEditor. Parameters travel as
 * one comma-joined string whose parts map to fields "p0", "p1" and so on. The dialog's fields
 * member is shared by every FilterEditor, so each editor points it at its own list before using
 * the dialog's field helpers.
 */
package com.app.doc;

import com.hg.xdoc.XImgFilter;
import com.hg.xdoc.XImgFilterEditor;

import com.sollatec.swing.AlphaPicker;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FilterDialog extends BaseMailDialog implements ActionListener {
    private JList filterList;
    private JSplitPane splitPane;
    /**
     * Maps a filter key to its XImgFilterEditor, so switching back to a filter shows the same
     * editor with the values last entered.
     */
    private HashMap editorCache = new HashMap();
    private DocBuilder owner;
    /**
     * The editor on the right side; set by showEditorFor and read by actionPerformed, the Apply
     * button and selectFilter.
     */
    private XImgFilterEditor currentEditor;
    /**
     * When checked, selecting a filter or changing a FilterEditor parameter writes to the focused
     * item at once; otherwise only the Apply button writes.
     */
    private JCheckBox autoApplyBox;

    /**
     * Selects the first entry whose key equals name and loads paramValue into its editor; when no
     * entry matches, nothing changes. setSelectedIndex can itself fire the selection listener,
     * which with auto-apply writes ":filter", and showEditorFor runs again here so currentEditor
     * is the matching editor before setParam.
     */
    public void selectFilter(String name, String paramValue) {
        ListModel m = filterList.getModel();

        for (int i = 0; i < m.getSize(); i++) {
            if (((ComboItem) m.getElementAt(i)).key.equals(name)) {
                filterList.setSelectedIndex(i);
                filterList.scrollRectToVisible(filterList.getCellBounds(i, i));
                splitPane.setRightComponent(showEditorFor((ComboItem) m.getElementAt(i)));
                currentEditor.setParam(paramValue);
                break;
            }
        }
    }

    public FilterDialog(DocBuilder owner) {
        super(owner);
        this.owner = owner;
        setModal(false);
        setTitle("滤镜");
        setSize(400, 240);

        splitPane = new JSplitPane();
        filterList = new JList();
        filterList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // The divider position is saved and restored around setRightComponent, so swapping
                // editors keeps it where the user left it.
                int pos = splitPane.getDividerLocation();

                splitPane.setRightComponent(showEditorFor((ComboItem)
                    filterList.getSelectedValue()));

                if (autoApplyBox.isSelected()) {
                    FilterDialog.this.owner.getFocusedItem().applyPropertyToSelection(
                        ":filter",
                        ((ComboItem)filterList.getSelectedValue()).key);
                }

                splitPane.setDividerLocation(pos);
            }
        });
        // The list takes the model of a combo built by DocPropertyPanel; each ComboItem key serves
        // as the filter name for showEditorFor and the ":filter" property.
        filterList.setModel(DocPropertyPanel.createFilterCombo().getModel());

        ((ComboItem)filterList.getModel().getElementAt(0)).value = " ";

        splitPane.setLeftComponent(new JScrollPane(filterList));
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(120);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        JPanel p = new JPanel();
        autoApplyBox = new JCheckBox("自动应用");
        autoApplyBox.setSelected(true);
        p.add(autoApplyBox);

        JButton applyButton = new JButton("应用");
        applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // With a filter selected, its name is always written. The parameters and the
                    // refresh need a current editor.
                    if (filterList.getSelectedValue() == null) {
                        return;
                    }

                    FilterDialog.this.owner.getFocusedItem().applyPropertyToSelection(":filter",
                        ((ComboItem) filterList.getSelectedValue()).key);

                    if (currentEditor != null) {
                        FilterDialog.this.owner.getFocusedItem()
                            .applyPropertyToSelection(":filterParam", currentEditor.getParam());
                        FilterDialog.this.owner.setFocusedItemAndRefresh(
                            FilterDialog.this.owner.getFocusedItem(), true);
                    }
                }
            });
        p.add(applyButton);

        JButton closeButton = new JButton("关闭");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // Closing hides the dialog and refreshes the focused item, the same refresh the
                // Apply button performs.
                FilterDialog.this.owner.setFocusedItemAndRefresh(FilterDialog.this.owner.getFocusedItem(), true);
            }
        });
        p.add(closeButton);

        getContentPane().add(p, BorderLayout.SOUTH);
        centerOnScreen();
    }

    /**
     * Builds an editor on the first request for a key and caches it; later requests reuse the
     * cached one. Each call leaves currentEditor on the returned editor, which selectFilter and
     * the Apply button depend on.
     */
    private Component showEditorFor(ComboItem cb) {
        if (!editorCache.containsKey(cb.key)) {
            // Cleared first so the null test below can tell whether the scan found a filter named
            // cb.key.
            currentEditor = null;

            if (ImageFilters2.filters != null) {
                for (int i = 0; i < ImageFilters2.filters.size(); i++) {
                    XImgFilter f = (XImgFilter) ImageFilters2.filters.get(i);

                    // Only the first filter whose name equals the key is used.
                    if (cb.key.equals(f.getName())) {
                        currentEditor = f.createEditor();

                        break;
                    }
                }
            }

            if (currentEditor == null) {
                currentEditor = new FilterEditor(this, cb.key);
            }

            // The dialog is the listener, and its actionPerformed writes ":filterParam" without
            // looking at the auto-apply box; FilterEditor ignores this listener and goes through
            // applyChange, which does check it.
            currentEditor.setChangeListener(this);
            editorCache.put(cb.key, currentEditor);
        }

        currentEditor = (XImgFilterEditor) editorCache.get(cb.key);

        return currentEditor.getComp();
    }

    /**
     * Relies on currentEditor being set, which holds once showEditorFor has run.
     */
    public void actionPerformed(ActionEvent e) {
        owner.getFocusedItem().applyPropertyToSelection(":filterParam", currentEditor.getParam());
    }

    /**
     * Appended as the last field of every FilterEditor; getParam stops one entry short of the end
     * to leave it out.
     */
    private FormField createSpacerParam() {
        FormField f = new FormField("", "", new JLabel());
        f.weight = 100;

        return f;
    }

    /**
     * Fallback editor that builds Swing controls for a fixed set of filter names and serialises
     * their values through the dialog's field helpers.
     */
    static class FilterEditor implements XImgFilterEditor {
    	final FilterDialog dialog;
        private ArrayList params;
        private JPanel panel;

        public FilterEditor(FilterDialog d, String filterName) {
        	dialog = d;
            // buildParams must run first; the dialog's fields points at the new list only while
            // createContentPanel builds the panel, and is then cleared.
            d.fields = buildParams(filterName);
            panel = d.createContentPanel();
            d.fields = null;
        }

        /**
         * Called by every parameter control on change; with auto-apply off, the change stays in
         * the editor until Apply is pressed.
         */
        protected void applyChange() {
            if (dialog.autoApplyBox.isSelected()) {
                dialog.owner.getFocusedItem().applyPropertyToSelection(":filterParam", getParam());
            }
        }

        /**
         * Fields are named p0, p1 and so on in order, matching the keys setParam writes. Example:
         * "shadow" yields four fields p0 to p3 plus the spacer; "bin" and "edge" share one list,
         * as do "rotate" and "shear". An unknown name gets only the spacer, so getParam returns an
         * empty string.
         */
        private ArrayList buildParams(String filterName) {
            params = new ArrayList();
            int i = 0;

            if (filterName.equals("transparent")) {
                // ParamSlider arguments are minimum, maximum, initial value, major tick spacing
                // and minor tick spacing; a minor value of zero or less leaves minor ticks off, as
                // with the -1 used for "gradual".
                params.add(new FormField("p" + i++, "透明度", new ParamSlider(this, 0, 255, 128, 50, 10)));
            } else if (filterName.equals("quantize")) {
                params.add(new FormField("p" + i++, "颜色数",
                        new ParamComboBox(this, new String[] { "2", "4", "8", "16", "32", "64", "128", "256" }, "256")));
            } else if (filterName.equals("gradual")) {
                params.add(new FormField("p" + i++, "渐变类型", new ParamSlider(this, 1, 18, 1, 1, -1)));
            } else if (filterName.equals("bin") || filterName.equals("edge")) {
                params.add(new FormField("p" + i++, "亮度", new ParamSlider(this, 0, 255, 128, 50, 10)));
                params.add(new FormField("p" + i++, "前景色", new ColorParamButton(this, Color.BLACK)));
                params.add(new FormField("p" + i++, "背景色", new ColorParamButton(this, Color.WHITE)));
            } else if (filterName.equals("replace")) {
                params.add(new FormField("p" + i++, "近似度", new ParamSlider(this, 0, 255, 128, 50, 10)));
                params.add(new FormField("p" + i++, "原始色", new ColorParamButton(this, Color.WHITE)));
                params.add(new FormField("p" + i++, "目标色", new ColorParamButton(this, new Color(255, 255, 255, 0))));
            } else if (filterName.equals("contrast")) {
                params.add(new FormField("p" + i++, "对比度", new ParamSlider(this, 0, 100, 0, 10, -1)));
            } else if (filterName.equals("rotate") || filterName.equals("shear")) {
                params.add(new FormField("p" + i++, "角度", new ParamSlider(this, 0, 360, 0, 90, 30)));
            } else if (filterName.equals("twirl")) {
                params.add(new FormField("p" + i++, "角度", new ParamSlider(this, 0, 360, 90, 90, 30)));
            } else if (filterName.equals("light")) {
                params.add(new FormField("p" + i++, "角度", new ParamSlider(this, 0, 360, 150, 90, 30)));
            } else if (filterName.equals("blur")) {
                params.add(new FormField("p" + i++, "半径", new ParamSlider(this, 0, 50, 5, 10, 5)));
            } else if (filterName.equals("3d")) {
                params.add(new FormField("p" + i++, "深度",
                        new ParamComboBox(this, new String[] { "5", "10", "15", "20", "25", "30" }, "10")));
                params.add(new FormField("p" + i++, "x变化系数",
                        new ParamComboBox(this, new String[] { "-2", "-1", "0", "1", "-2" }, "1")));
                params.add(new FormField("p" + i++, "y变化系数",
                        new ParamComboBox(this, new String[] { "-2", "-1", "0", "1", "-2" }, "1")));
            } else if (filterName.equals("glint")) {
                params.add(new FormField("p" + i++, "起始值", new ParamSlider(this, 0, 100, 0, 10, 80)));
            } else if (filterName.equals("emboss")) {
                params.add(new FormField("p" + i++, "角度", new ParamSlider(this, 0, 360, 90, 90, -90)));
                params.add(new FormField("p" + i++, "背景色", new ColorParamButton(this, new Color(127, 127, 127))));
            } else if (filterName.equals("shadow")) {
                params.add(new FormField("p" + i++, "距离", new ParamSlider(this, 0, 100, 5, 10, 5)));
                params.add(new FormField("p" + i++, "角度", new ParamSlider(this, 0, 360, 315, 90, 30)));
                params.add(new FormField("p" + i++, "半径", new ParamSlider(this, 0, 50, 5, 10, 5)));
                params.add(new FormField("p" + i++, "颜色", new ColorParamButton(this, Color.BLACK)));
            } else if (filterName.equals("glow")) {
                params.add(new FormField("p" + i++, "亮度", new ParamSlider(this, 0, 100, 50, 10, 5)));
            } else if (filterName.equals("dissolve")) {
                params.add(new FormField("p" + i++, "溶解度", new ParamSlider(this, 0, 100, 0, 10, 80)));
            }

            params.add(dialog.createSpacerParam());

            return params;
        }

        public Component getComp() {
            return panel;
        }

        public void setChangeListener(ActionListener l) {
        }

        public String getParam() {
        	// Points the shared fields at this editor's list before getText2 reads by name.
        	// Example: three value fields holding 10, 1 and 1 give "10,1,1".
        	dialog.fields = params;
            StringBuffer p = new StringBuffer();

            // the last entry is the spacer and carries no value
            for (int i = 0; i < (params.size() - 1); i++) {
                if (i > 0) {
                    p.append(",");
                }

                p.append(dialog.getText2(((FormField) params.get(i)).name));
            }

            return p.toString();
        }

        /**
         * Writes the parts in order to p0, p1 and so on; only as many fields as there are parts
         * are written, and a value containing a comma would be split across two fields. Example:
         * "5,315" sets p0 to 5 and p1 to 315.
         */
        public void setParam(String p) {
            String[] ps = p.split(",");
            dialog.fields = params;

            for (int i = 0; i < ps.length; i++) {
            	dialog.setValue("p" + i, ps[i]);
            }
        }

        static class ParamSlider extends JSlider {
        	final FilterEditor editor;
            public ParamSlider(final FilterEditor d, int min, int max, int defaultValue, int major, int minor) {
                super(min, max, defaultValue);
                editor = d;
                setPaintLabels(true);
                setMajorTickSpacing(major);

                if (minor > 0) {
                    setMinorTickSpacing(minor);
                }

                setPaintTicks(true);
                // Attached after the initial value is set, so construction itself never triggers
                // applyChange.
                addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            JSlider s = (JSlider) e.getSource();

                            // The tooltip shows the exact value after each change.
                            s.setToolTipText(String.valueOf(s.getValue()));
                            d.applyChange();
                        }
                    });
            }
        }

        static class ParamComboBox extends EditableComboBox {
        	final FilterEditor editor;
            public ParamComboBox(final FilterEditor d, String[] v, String selected) {
            	editor = d;
                // Editable, so a value outside the list can be typed.
                setEditable(true);

                for (int i = 0; i < v.length; i++) {
                    addItem(v[i]);
                }

                if (selected != null) {
                    setSelectedItem(selected);
                }

                // The listener is attached after the items and the initial selection are set, so
                // building the box does not call applyChange.
                addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            d.applyChange();
                        }
                    });
            }
        }

        static class ColorParamButton extends AlphaPicker {
        	final FilterEditor editor;
            public ColorParamButton(final FilterEditor d, Color defaultValue) {
                super(defaultValue);
                this.editor = d;
            }

            /**
             * Colour edits go through applyChange like the other controls, so they too respect the
             * auto-apply box.
             */
            public void colorChanged(Color c) {
                editor.applyChange();
            }
        }
    }
}
