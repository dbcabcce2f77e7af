/*
 * Swing tree model rooted at a DatabaseNode. Its children load at once, and failures show a dialog
 * rather than being thrown.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

public class DbTreeModel2 extends DefaultTreeModel
{
  public DbTreeModel2(DbSession context) {
    super(new DbTreeNode(new DatabaseNode(context)));
    try
    {
      ((DbTreeNode)this.getRoot()).loadChildren();
    }
    catch (HgException ex)
    {
      com.sollatec.swing.ErrorHandler.showError(ex);
    }
  }

}
