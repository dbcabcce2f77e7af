/*
 * Shows users from the application connection in a list on the left, with toolbar buttons to
 * create, edit or delete a user. Selecting a user rebuilds the right side of the split pane as a
 * panel with a save button and a freshly built document tree. Creating and editing both go through
 * one edit dialog, which is made on first use and then reused. Each list element is a Map, shown
 * by its "name" entry.
 */
package com.hg.doc.dialog;

import com.app.doc.BaseMailDialog;
import com.app.doc.DocManager;
import com.app.doc.OverflowToolBar;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.doc.tree.DocItemNode;
import com.hg.doc.tree.DocTree;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class UserManagerFrame extends BaseMailDialog {
    private DocManager app;
    private JList userList;
    /**
     * Replaced on every selection change, so it only ever holds the tree for the current
     * selection.
     */
    private DocTree authTree;
    private JSplitPane splitPane;
    /**
     * Created by getEditDialog on first use and kept for later create and edit calls.
     */
    private UserEditDialog editDialog = null;

    public UserManagerFrame(DocManager app) {
        super(app);
        this.app = app;
        this.setTitle("用户管理");

        OverflowToolBar bar = new OverflowToolBar("工具条");
        JButton btn_add_db = new JButton(Resource.getIcon("add"));
        btn_add_db.setToolTipText("新建用户");
        btn_add_db.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addUser();
            }
        });
        bar.add(btn_add_db);
        JButton btn_update_db = new JButton(Resource.getIcon("edit"));
        btn_update_db.setToolTipText("编辑用户");
        btn_update_db.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editUser();
            }
        });
        bar.add(btn_update_db);

        JButton btn_delete_db = new JButton(Resource.getIcon("delete"));
        btn_delete_db.setToolTipText("删除用户");
        btn_delete_db.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteUser();
            }
        });
        bar.add(btn_delete_db);

        splitPane = new JSplitPane();

        Container container = this.getContentPane();
        JPanel userPane = new JPanel(new BorderLayout());
        userPane.add(bar, BorderLayout.NORTH);
        userList = new JList();
        try {
            // The list is filled only here, at construction; if loading throws, the error is shown
            // and the list stays empty.
            userList.setListData(app.connection.listUsers().toArray());
        } catch (Exception e) {
            ErrorHandler.showError(e);
        }
        userList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Casts each element to Map and renders only its "name" value; an element that is
                // not a Map would throw ClassCastException.
                return super.getListCellRendererComponent(list, ((Map) value).get("name"), index,
                        isSelected, cellHasFocus);
            }
        });
        userList.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                // Also fires when the selection is cleared; refreshDetail handles that case
                // through index -1.
                refreshDetail();
            }
        });
        userPane.add(new JScrollPane(userList), BorderLayout.CENTER);
        Icons.setFixedSize(userPane);
        splitPane.setLeftComponent(userPane);
        // Gives the user list a left pane 200 pixels wide out of the 640-pixel window.
        splitPane.setDividerLocation(200);
        splitPane.setOneTouchExpandable(true);
        splitPane.setRightComponent(new JPanel());
        // 显示 UI
        container.add(splitPane, BorderLayout.CENTER);
        this.setSize(640, 480);
        this.centerOnScreen();
    }

    private void refreshDetail() {
        // getSelectedIndex is -1 when nothing is selected, which leads to the else branch and an
        // empty right panel.
        if(userList.getSelectedIndex() >= 0){
            JPanel panel = new JPanel(new BorderLayout());
            OverflowToolBar bar = new OverflowToolBar("工具条");
            JButton btn_update_db = new JButton(Resource.getIcon("save"));
            btn_update_db.setToolTipText("保存授权");
            btn_update_db.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    saveGrant();
                }
            });
            bar.add(btn_update_db);
            panel.add(bar, BorderLayout.NORTH);

            // A new tree is built on each selection change, so expansion state from the previous
            // user is not kept.
            authTree = new DocTree(app, null, true);
            authTree.setSelectionRow(0);
            DefaultMutableTreeNode node = null;
            // If selecting row 0 gave no path, the code falls back to the root's first child;
            // getChildAt(0) throws if the root has no children.
            if (authTree.getSelectionPath() != null) {
                node = (DefaultMutableTreeNode) authTree.getSelectionPath().getLastPathComponent();
            } else {
                node = (DefaultMutableTreeNode) authTree.getModel().getRoot();
                node = (DefaultMutableTreeNode) node.getChildAt(0);
            }
            try {
                ((DocItemNode) node).loadChildren();
                authTree.expandRow(0);
                authTree.updateUI();
            } catch (HgException e) {
                ErrorHandler.showError(e);
            }
            panel.add(new JScrollPane(authTree), BorderLayout.CENTER);
            Icons.setFixedSize(panel);
            // Swaps out whatever panel was on the right, including the one from the previous
            // selection.
            splitPane.setRightComponent(panel);
        }else{
            splitPane.setRightComponent(new JPanel());
        }
    }

    protected void saveGrant() {
    }

    protected void deleteUser() {
    }

    protected void editUser() {
        // Does nothing when no user is selected; the selected Map is passed as is.
        if (userList.getSelectedIndex() >= 0)
            getEditDialog().openForEdit((Map) userList.getSelectedValue());
    }

    private UserEditDialog getEditDialog() {
        if(editDialog == null){
            // Uses the same connection that filled the user list.
            editDialog = new UserEditDialog(app.connection); 
        }
        return editDialog;
    }

    protected void addUser() {
        // Unlike editUser, this needs no selection.
        getEditDialog().openForCreate();
    }
}
