/*
 * Popup button used as a drop-down selector. Every added item shares one listener, which records
 * the chosen item's index, copies its icon onto the button, and either shows its text or sets a
 * prefixed tooltip. It then forwards the event to an optional item listener. selectIndex applies
 * the same display update by index without calling that listener.
 */
package com.sollatec.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class MenuButton
    extends PopupButton {
  private ActionListener itemListener;
  private ActionListener listener;
  private boolean textMode = false;
  private String prefix;
  private int selectedIndex = 0;

  public MenuButton(String texts) {
    super(texts, "");
    // The texts argument is also kept as the tooltip prefix.
    prefix = texts;
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // change the property
        JMenuItem item = (JMenuItem) e.getSource();
        // The index is the item's position among all popup components, the same numbering that
        // selectIndex uses.
        selectedIndex = popupMenu.getComponentIndex(item);
        setIcon(item.getIcon());
        if (textMode) {
          setText(item.getText());
        }
        else if (item.getText() != null && item.getText().length() > 0) {
          // For example, prefix Color and item Red give the tooltip Color:Red. A null or empty
          // prefix leaves just the item text, and an item without text keeps the previous tooltip.
          String tips = (prefix == null || prefix.length() <= 0) ? item.getText()
              : prefix + ":" + item.getText();
          setToolTipText(tips);
        }

        // The item listener runs after the button is updated, so it can already read the new
        // getSelectedIndex.
        if (itemListener != null) {
          itemListener.actionPerformed(e);
        }
      }
    };
  }

  public void setTextMode(boolean value) {
    textMode = value;
  }

  public void addItem(String texts) {
    addItem(texts, null);
  }

  public void addItem(Icon icon) {
    addItem(null, icon);
  }

  /**
   * Either argument may be null. Every item gets the shared listener, so choosing it updates the
   * button.
   */
  public void addItem(String texts, Icon icon) {
    JMenuItem item = popupMenu.add(new JMenuItem());
    item.setIcon(icon);
    item.setText(texts);
    item.addActionListener(listener);
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void selectIndex(int value) {
    // An index at or beyond the component count is ignored and leaves the selection unchanged. A
    // negative index is not checked here and reaches getComponent.
    if (value < popupMenu.getComponentCount()) {
      selectedIndex = value;
      JMenuItem item = (JMenuItem) popupMenu.getComponent(selectedIndex);
      setIcon(item.getIcon());
      if (textMode) {
        setText(item.getText());
      }
      else if (item.getText() != null && item.getText().length() > 0) {
        String tips = (prefix == null || prefix.length() <= 0) ? item.getText() :
            prefix + ":" + item.getText();
        setToolTipText(tips);
      }
    }
  }

  public void setItemListener(ActionListener value) {
    itemListener = value;
  }
}
