/*
 * Modal dialog that shows text in an InputField, with buttons to copy that text to the system
 * clipboard or to close. Each showTitledMessage call builds a new dialog, fills it, moves the
 * caret to the start and blocks until the dialog is hidden. chooseFont is a separate prompt that
 * asks for a font family name.
 */
package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 文本显示
 */
public class TextDialog extends BaseDialog {
  public InputField textPanel = new InputField();

  protected JPanel createButtonPanel() {
    JPanel panel = new JPanel();

    // 复制
    JButton btnCopy = new JButton("复制");
    btnCopy.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent ae) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Clipboard clipboard = toolkit.getSystemClipboard();
        // Copies whatever the field holds at the moment of the click.
        StringSelection select = new StringSelection(textPanel.getText());
        clipboard.setContents(select, null);
      }
    });
    panel.add(btnCopy);

    // 确定
    JButton btnOk = new JButton("确定");
    btnOk.addActionListener(new ActionBase(this) {
      // Only hides the dialog, which ends the blocking setVisible call in showTitledMessage.
      public void actionPerformed(ActionEvent ae) {
        ((TextDialog) target).setVisible(false);
      }
    });
    panel.add(btnOk);
    return panel;
  }

  public TextDialog() {
    getContentPane().add(Icons.wrapWithPadding(textPanel, 4),
                         BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(380, 230);
    centerOnScreen();
    setModal(true);
  }

  public static void showMessage2(String text) {
    showTitledMessage(null, text);
  }

  public static void showTitledMessage(String title, String text) {
    TextDialog dialog = new TextDialog();
    // A null title falls back to the default title, and showMessage2 always passes null.
    dialog.setTitle( (title == null) ? "信息" : title);
    dialog.textPanel.setText(text);
    // Moving the caret to 0 makes long text open at its first line.
    dialog.textPanel.textArea.setCaretPosition(0);
    dialog.setVisible(true);
  }

  /**
   * Asks for a font family, the given name selected first; null when cancelled.
   */
  public static String chooseFont(Component owner, String fontName) {
    // The options are the names from FontFactory.getFamilyNames(). The result is cast to String,
    // and it is null when the prompt is cancelled.
    return (String) JOptionPane.showInputDialog(owner, "字体名", "字体", JOptionPane.PLAIN_MESSAGE,
        null, FontFactory.getFamilyNames(), fontName);
  }
}
