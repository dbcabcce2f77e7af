/*
 * Tree node for one of three document sections, keyed "params", "dbconns" or "rowsets", whose
 * children are that section's parameters, connection Records or data sets. Children are filled
 * lazily through ensureLoaded. save adds a new entry through the section's dialog. applyEdit edits
 * an existing entry, rejects a name already in use and, on rename, re-keys the document map and
 * calls replaceInItems on the current view. Each dialog is created on first use and kept for the
 * life of the node.
 */
package com.app.doc;

import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Record;

import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class DocNode extends DefaultMutableTreeNode {
    /**
     * Set by ensureLoaded after the first load; load itself never sets it.
     */
    private boolean loaded = false;
    private DocData doc;
    public String key;
    private DocBuilder editor;
    private ParamDialog paramDialog;
    ConnectionDialog connDialog;
    DataSetDialog rowSetDialog;

    public DocNode(DocBuilder editor, DocData doc, String key) {
        super(key);
        this.editor = editor;
        this.key = key;
        this.doc = doc;
        // A placeholder child keeps the node from being a leaf, so the tree offers to expand it
        // before the real children are loaded.
        add(new DefaultMutableTreeNode()); // Empty child
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void ensureLoaded() throws HgException {
        if (!loaded) {
            load();
            loaded = true;
        }
    }

    public void load() throws HgException {
        // Existing children, including the placeholder, are dropped first, so calling load again
        // rebuilds the list.
        String key = (String) getUserObject();
        removeAllChildren();

        if (key.equals("params")) {
            // Parameters come from the current view's default document, not from this node's doc,
            // and keep their list order.
            List defaults = editor.getCurrentView().getDefaultDocument().defaults;
            for (int i = 0; i < defaults.size(); ++i) {
                ParamItem item = (ParamItem) defaults.get(i);
                add(new DefaultMutableTreeNode(item));
            }
            return;
        }

        if (key.equals("dbconns")) {
            // Keys are sorted so connections and data sets appear alphabetically; a key matching
            // no section leaves the node with no children.
            String[] list = MapUtil.keyArray(doc.connectionConfigs);
            Arrays.sort(list);
            for (int i = 0; i < list.length; ++i) {
                Object item = doc.connectionConfigs.get(list[i]);
                add(new DefaultMutableTreeNode(item));
            }
        } else if (key.equals("rowsets")) {
            String[] list = MapUtil.keyArray(doc.cachedQueries);
            Arrays.sort(list);
            for (int i = 0; i < list.length; ++i) {
                Object item = doc.cachedQueries.get(list[i]);
                add(new DefaultMutableTreeNode(item));
            }
        }
    }

    public String toString() {
        String key = (String) getUserObject();
        String label = "";

        if (key.equals("params")) {
            label = "参数";
        } else if (key.equals("dbconns")) {
            label = "数据库连接";
        } else if (key.equals("rowsets")) {
            label = "数据集";
        }
        return label;
    }

    /**
     * Built on first use, reused afterwards and placed relative to the editor's parameter panel;
     * the two getters below follow the same pattern.
     */
    public ParamDialog getParamDialog() {
        if (paramDialog == null) {
            paramDialog = new ParamDialog(editor);
            paramDialog.setLocationRelativeTo(editor.paramPanel);
        }
        return paramDialog;
    }

    public ConnectionDialog getConnDialog() {
        if (connDialog == null) {
            connDialog = new ConnectionDialog(editor);
            connDialog.setLocationRelativeTo(editor.paramPanel);
        }
        return connDialog;
    }

    public DataSetDialog getRowSetDialog() {
        if (rowSetDialog == null) {
            rowSetDialog = new DataSetDialog(editor);
            rowSetDialog.setLocationRelativeTo(editor.paramPanel);
        }
        return rowSetDialog;
    }

    public void save() {
        String key = (String)getUserObject();
        if (key.equals("params")) {
            // Runs once and repeats while the dialog's reopen flag is set. The loop test reads
            // paramDialog directly: the first pass skips that read because loop is true, and by
            // the second pass getParamDialog has created it.
            for(boolean loop = true; loop || paramDialog.reopen;) {
                loop = false;

                getParamDialog().showDialog();
                if (paramDialog.confirmed) {
                    boolean alreadyExists = false;

                    // An existing parameter whose key matches exactly blocks the add and shows a
                    // message; the new item is then dropped.
                    for (int i=0; i<doc.defaults.size(); ++i) {
                        if (((ParamItem)doc.defaults.get(i)).key.equals(paramDialog.item.key)) {
                            JOptionPane.showMessageDialog(null, "参数"+paramDialog.item.key+"已经存在");
                            alreadyExists = true;
                        }
                    }
                    if (!alreadyExists) {
                        doc.defaults.add(paramDialog.item);
                        editor.refreshCurrentDocument();
                    }
                }
            }
        } else if (key.equals("dbconns")) {
            getConnDialog().showCreateDialog();
            // The modal dialog has closed by now, and connInfo holds the new Record only when
            // confirmed.
            if (connDialog.confirmed) {
                if (doc.connectionConfigs.get(connDialog.connInfo.name) != null) {
                    JOptionPane.showMessageDialog(null, "数据库连接"+connDialog.connInfo.name+"已经存在");
                } else {
                    doc.connectionConfigs.put(connDialog.connInfo.name, connDialog.connInfo);
                    editor.refreshCurrentDocument();
                }
            }
        } else if (key.equals("rowsets")) {
            // Same add flow for data sets, keyed by dataSet.name in cachedQueries.
            getRowSetDialog().showNew(doc);
            if (rowSetDialog.confirmed) {
                if (doc.cachedQueries.get(rowSetDialog.dataSet.name)!=null) {
                    JOptionPane.showMessageDialog(null, "数据集"+rowSetDialog.dataSet.name+"已经存在");
                } else {
                    doc.cachedQueries.put(rowSetDialog.dataSet.name, rowSetDialog.dataSet);
                    editor.refreshCurrentDocument();
                }
            }
        }
    }

    public void applyEdit(Object data) {
        if (data instanceof ParamItem) {
            // The old key is read before loadFields, so a changed key on the dialog's item can be
            // detected and undone.
            String oldName = ((ParamItem)data).key;
            getParamDialog().item = (ParamItem)data;
            getParamDialog().loadFields();
            if (!oldName.equals(paramDialog.item.key)) {
                for (int i=0; i<doc.defaults.size(); ++i) {
                    // Another parameter with the new key, compared with equals to skip the item
                    // itself, restores the old key and returns without a refresh.
                    if (!((ParamItem)doc.defaults.get(i)).equals(paramDialog.item) &&
                        ((ParamItem)doc.defaults.get(i)).key.equals(paramDialog.item.key))
                    {
                        paramDialog.item.key = oldName;
                        JOptionPane.showMessageDialog(null, "参数"+paramDialog.item.key+"已经存在,保留原名称");
                        return;
                    }
                }
                // The third argument selects the reference kind: 0 here for parameters, 1 for data
                // sets and 2 for connections.
                editor.getCurrentView().replaceInItems(oldName, paramDialog.item.key, 0);
            }
            editor.refreshCurrentDocument();
        }
        else if (data instanceof Record) {
            // The dialog edits this Record in place, so every field change lands in the stored
            // object; only a clashing name is reverted.
            getConnDialog().connInfo = (Record)data;
            String oldName = getConnDialog().connInfo.name;
            getConnDialog().showEditDialog();
            if (!oldName.equals(getConnDialog().connInfo.name)
                    && doc.connectionConfigs.get(getConnDialog().connInfo.name) != null) {
                JOptionPane.showMessageDialog(null, "数据库连接"+getConnDialog().connInfo.name+"已经存在,保留原名称");
                getConnDialog().connInfo.name = oldName;
            }
            // Example: renaming "db1" to an unused "db2" removes the "db1" key, stores the Record
            // under "db2", then replaces "db1" with "db2" in the view's items.
            if (!oldName.equals(getConnDialog().connInfo.name)) {
                doc.connectionConfigs.remove(oldName);
                doc.connectionConfigs.put(getConnDialog().connInfo.name, getConnDialog().connInfo);
            }
            if (!oldName.equals(getConnDialog().connInfo.name)) {
                editor.getCurrentView().replaceInItems(oldName, getConnDialog().connInfo.name, 2);
            }
            editor.refreshCurrentDocument();
        }
        else if(data instanceof RowSetItem)
        {
            getRowSetDialog().dataSet = (RowSetItem) data;

            String oldName = getRowSetDialog().dataSet.name;
            // open edit dialog
            getRowSetDialog().showEdit();
            // A clash keeps the other edits but puts the old name back.
            if (!oldName.equals(getRowSetDialog().dataSet.name)
                    && doc.cachedQueries.get(getRowSetDialog().dataSet.name) != null) {
                JOptionPane.showMessageDialog(null, "数据集"+getRowSetDialog().dataSet.name+"已经存在,保留原名称");
                getRowSetDialog().dataSet.name = oldName;
            }
            // on rename, store the data set under its new name and update references
            if (!oldName.equals(getRowSetDialog().dataSet.name)) {
                doc.cachedQueries.remove(oldName);
                doc.cachedQueries.put(getRowSetDialog().dataSet.name, getRowSetDialog().dataSet);
                editor.getCurrentView().replaceInItems(oldName, getRowSetDialog().dataSet.name, 1);
            }
            editor.refreshCurrentDocument();
        }
    }
}
