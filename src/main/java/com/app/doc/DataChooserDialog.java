/*
 * Offers a tabbed dialog for choosing a data source and returns the choice as one string. The tabs
 * are: a file chooser, XML text, JSON text, an XDataServicePanel, an XDOC tab holding a URL and a
 * read format, and then any XDataSelector classes named in the doc.xDataSelector property.
 * choose() clears the result, shows the dialog and returns whatever confirm() stored. confirm()
 * picks the source by tab index, so the tab order in the constructor and the index tests in
 * confirm() must stay in step.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Resource;
import com.hg.util.SysMgr;
import com.hg.xdoc.XDataSelector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class DataChooserDialog extends BaseMailDialog {
    private TextEditor xmlPane;
    private TextEditor jsonPane;

    private DocBuilder doc;

    /**
     * Searched by find() and filled by setItems(); its elements must be ComboItem instances,
     * because find() casts them.
     */
    private JList resultList = new JList();

    private com.sollatec.swing.SearchField searchField = new com.sollatec.swing.SearchField();

    /**
     * Result handed back by choose(); it is reset to null before each showing and set only by
     * confirm().
     */
    private String selected = null;

    private TextEditor urlPane;

    private com.sollatec.swing.EditableComboBox formatCombo;

    private JTabbedPane tabs;

    /**
     * Stays null unless doc.xDataSelector names at least one class. It holds the selectors loaded
     * without error, in the same order as their tabs after the five built-in ones.
     */
    private ArrayList selectors;

    private JFileChooser fileChooser;

    private XDataServicePanel pluginSelector;

    /**
     * Forwards the value to the plugin tab's URL field.
     */
    public void setPluginValue(String value) {
        pluginSelector.setUrl(value);
    }

    public DataChooserDialog(DocBuilder doc) {
        super(doc);
        setTitle("选择数据");        this.doc = doc;

        tabs = new JTabbedPane();
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        {
            fileChooser = new JFileChooser();
            com.sollatec.swing.Icons.setFileIconView(fileChooser);
            fileChooser.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            // Browsing starts at the builder's base directory.
            fileChooser.setSelectedFile(new File(doc.getBaseDirectory()));
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.addChoosableFileFilter(new com.sollatec.swing.ExtensionFileFilter2(new String[] { "xml", "xsd",
                    "xdat", "html", "htm", "txt", "xls", "xlsx", "xdoc" }));
            // The chooser's own buttons are hidden, so its approve action, such as double-clicking
            // a file, is routed straight to confirm().
            fileChooser.setControlButtonsAreShown(false);
            fileChooser.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    confirm();
                }
            });
            // Tab indices fixed here are the ones confirm() tests: file 0, XML 1, JSON 2, plugin
            // 3, XDOC 4.
            tabs.addTab("文件", fileChooser);

            xmlPane = new TextEditor(doc);
            jsonPane = new TextEditor(doc);

            tabs.addTab("XML文本", com.sollatec.swing.Icons.wrapWithPadding(xmlPane, 4));

            tabs.addTab("JSON文本", com.sollatec.swing.Icons.wrapWithPadding(jsonPane, 4));
        }
        {
            pluginSelector = new XDataServicePanel();

            tabs.addTab(pluginSelector.getName(), pluginSelector.getViewComp());
        }

        {
            urlPane = new TextEditor(doc);
            formatCombo = new com.sollatec.swing.EditableComboBox();
            formatCombo.setToolTipText("格式");
            // The empty first entry allows no format; confirm() then yields, for example,
            // "xdoc:,a.xml" for the URL a.xml.
            formatCombo.addItem("");
            String[] types = ElementFactory.getReadFormats();
            for (int i = 0; i < types.length; i++) {
                formatCombo.addItem(types[i]);
            }
            JPanel xdoc = new JPanel(new BorderLayout());
            xdoc.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            urlPane.setToolTipText("URL地址");
            JButton openBtn = new JButton("打开", Resource.getIcon("open"));
            tabs.addTab("XDOC", xdoc);
            openBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // A separate chooser, filtered to the read formats, only fills the URL field
                    // and does not confirm the dialog.
                    JFileChooser fc = new JFileChooser();
                    fc.setSelectedFile(new File(DataChooserDialog.this.doc.getBaseDirectory()));
                    fc.setDialogTitle("打开");
                    com.sollatec.swing.Icons.setFileIconView(fc);
                    fc.setFileFilter(new com.sollatec.swing.ExtensionFileFilter2(ElementFactory.getReadFormats()));

                    if (fc.showOpenDialog(DataChooserDialog.this) == JFileChooser.APPROVE_OPTION) {
                        urlPane.setText(fc.getSelectedFile().getPath());
                    }
                }
            });
            xdoc.add(openBtn, BorderLayout.NORTH);
            xdoc.add(urlPane, BorderLayout.CENTER);
            xdoc.add(formatCombo, BorderLayout.SOUTH);
        }

        // The property holds comma-separated class names, and each is created with its no-argument
        // constructor. A class that fails shows an error and is skipped, and the rest still load.
        String selectorNames = SysMgr.getProperty("doc.xDataSelector", "");
        if (selectorNames.length() > 0) {
            selectors = new ArrayList();
            String[] names = selectorNames.split(",");
            for (int i = 0; i < names.length; i++) {
                try {
                    Class clazz = Class.forName(names[i]);
                    XDataSelector sel = (XDataSelector) clazz.newInstance();
                    tabs.addTab(sel.getName(), sel.getViewComp());
                    selectors.add(sel);
                } catch (Throwable t) {
                    ErrorHandler.showError(t);
                }
            }
        }

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(600, 400);
    }

    /**
     * Does a case-insensitive substring search over the list values. It starts just after the
     * current selection and wraps around once. For example, with 5 items, item 3 selected and the
     * only match at 1, the first pass checks 4 and the second pass checks 0 to 3 and selects 1.
     */
    protected void find() {
        if (searchField.getText().length() > 0) {
            String text = searchField.getText().toLowerCase();
            int i = 0;
            if (resultList.getSelectedIndex() >= 0) {
                i = resultList.getSelectedIndex() + 1;
            }
            // When the scan already starts at 0, the whole list has been covered, so the
            // wrap-around pass is skipped.
            boolean byRoot = (i == 0);
            boolean ok = false;
            for (; i < resultList.getModel().getSize(); i++) {
                if (((com.sollatec.swing.ComboItem) resultList.getModel().getElementAt(i)).value.toLowerCase().indexOf(text) >= 0) {
                    resultList.setSelectedIndex(i);
                    resultList.ensureIndexIsVisible(i);
                    ok = true;
                    break;
                }
            }
            if (!ok && !byRoot) {
                // The selection is unchanged by a failed first pass, so this bound still includes
                // the originally selected item.
                for (i = 0; i <= resultList.getSelectedIndex(); i++) {
                    if (((com.sollatec.swing.ComboItem) resultList.getModel().getElementAt(i)).value.toLowerCase().indexOf(text) >= 0) {
                        resultList.setSelectedIndex(i);
                        resultList.ensureIndexIsVisible(i);
                        ok = true;
                        break;
                    }
                }
            }
            if (!ok) {
                JOptionPane.showMessageDialog(this, "未找到");
            }
        } else {
            JOptionPane.showMessageDialog(this, "请输入待查找字符串");
            searchField.requestFocus();
        }
    }

    public String choose() {
        selected = null;

        setVisible(true);

        return selected;
    }

    public void confirm() {
        // i is bumped after each failed index test, so past the XDOC test it equals 5, the index
        // of the first extra selector. Tab 6, for example, maps to selectors.get(1).
        int i = 1;
        if (tabs.getSelectedIndex() == 0) {
            if (fileChooser.getSelectedFile() != null && fileChooser.getSelectedFile().isFile()) {
                selected = fileChooser.getSelectedFile().getPath();
            } else {
                ErrorHandler.showMessage("请选择文件");
            }
        } else if (tabs.getSelectedIndex() == i++) {
            selected = xmlPane.getText();
        } else if (tabs.getSelectedIndex() == i++) {
            selected = jsonPane.getText();
        } else if (tabs.getSelectedIndex() == i++) {
            selected = pluginSelector.getSelect();
        } else if (tabs.getSelectedIndex() == i++) {
            selected = "xdoc:" + formatCombo.getSelectedItem() + "," + urlPane.getText();
        } else {
            selected = ((XDataSelector) selectors.get(tabs.getSelectedIndex() - i)).getSelect();
        }

        // A null result from any tab leaves the dialog open instead of confirming it.
        if (selected == null) {
            return;
        }

        super.confirm();
    }

    /**
     * Replaces the list contents wholesale with the given items.
     */
    public void setItems(List items) {
        resultList.setListData(items.toArray());
    }

}
