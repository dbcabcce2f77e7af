/*
 * Modal dialog that shows the session's database tree and hands back the user's selection.
 * tablesOnly picks the tree class and the title, and the one-argument constructor passes true.
 * Callers show the dialog, then call getSelectedObject or getSelectedObjects to unwrap the
 * selected DbTreeNode user objects.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.DbSession;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * 对多个表格进行选择的对话框
 */

public class TableSelectionDialog
    extends BaseDialog
{
  private DbSession context;
  private boolean tablesOnly = false;
  private javax.swing.JTree tree;

  public TableSelectionDialog(DbSession context) {
    this(context, true);
  }

  public TableSelectionDialog(DbSession context, boolean tablesOnly) {
    this.context = context;
    this.tablesOnly = tablesOnly;
    JPanel pl;
    getContentPane().add(new JScrollPane(createTreePanel()),
                         BorderLayout.CENTER);
    //树形控件
    getContentPane().add(pl = createTreePanel(),
                         BorderLayout.CENTER);
    // The panel held in pl is the one shown in CENTER, because a later add to a BorderLayout
    // region replaces the earlier component.
    pl.setBorder(BorderFactory.createEtchedBorder());
    //按钮面板

    getContentPane().add(createButtonPanel(),
                         BorderLayout.SOUTH);
    this.setSize(300, 400);
    centerOnScreen();
    if(tablesOnly){
      setTitle("表选择");
    }else{
      setTitle("表/视图选择");
    }
    setModal(true);
  }

  /**
   * The tree field is reassigned on each call, so the selection getters read the tree from the
   * latest call. DbTree is used when tablesOnly is true, DragDbTree otherwise.
   */
  protected JPanel createTreePanel() {
    if (tablesOnly) {
      tree = new DbTree(context);
    }
    else {
      tree = new DragDbTree(context);
    }
    JScrollPane sp = new JScrollPane(tree);
    JPanel ret = new JPanel();
    ret.setLayout(new BorderLayout());
    ret.add(sp, BorderLayout.CENTER);
    return ret;
  }

  public ObjectNode getSelectedObject() {
    // Needs a selection first, since getSelectionPath returns null when nothing is selected.
    DbTreeNode tn = (DbTreeNode) tree.getSelectionPath().getLastPathComponent();
    return (ObjectNode) tn.getUserObject();
  }

  public ArrayList getSelectedObjects() {
    ArrayList ln = new ArrayList();
    DbTreeNode tn;
    TreePath[] paths = tree.getSelectionPaths();
    // With no selection, getSelectionPaths returns null, and the list comes back empty.
    if (paths != null) {
      for (int i = 0; i < paths.length; i++) {
        tn = (DbTreeNode) paths[i].getLastPathComponent();
        ln.add(tn.getUserObject());

      }
      return ln;
    }
    else {
      return ln;
    }
  }
}
