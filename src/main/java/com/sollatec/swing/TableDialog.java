/*
 * Modal dialog that shows a row set in a table, reused through one lazily created instance.
 * showRecordSet sends a result of one field and one row to a text message instead. Any other shape
 * gets a new RowSetTableModel in the shared dialog's table, and then the dialog is shown.
 */
package com.sollatec.swing;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * RecordSet 查询结果显示窗口
 */
public class TableDialog extends BaseDialog {
  public JTable table = new JTable();

  protected JPanel createButtonPanel() {
    JPanel panel = new JPanel();

    JButton btnOk = new JButton("确定", Resource.getIcon("ok"));
    btnOk.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent ae) {
        ((TableDialog) target).setVisible(false);
      }
    });
    panel.add(btnOk);
    return panel;
  }

  public TableDialog() {
    // Auto-resize is off, so columns keep their widths and wide results scroll horizontally.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(380, 230);
    centerOnScreen();
    setTitle("记录集");
    setModal(true);
  }

  private static TableDialog instance;

  public static void showRecordSet(RowSet rs) throws HgException {
    if (rs.fieldSize() == 1 && rs.size() == 1) {
      TextDialog.showMessage2(rs.getCellValue(0, 0).toString());
    }
    else {
      if (instance == null) {
        instance = new TableDialog();
      }
      // Each call swaps in a fresh model on the same dialog. Because the dialog is modal,
      // setVisible blocks until OK hides it.
      instance.table.setModel(new RowSetTableModel(rs));
      instance.setVisible(true);
    }
  }
}
