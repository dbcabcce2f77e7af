/*
 * Swing action holding a text, an icon and any target object. The text doubles as its tooltip, and
 * actionPerformed does nothing until a subclass overrides it.
 */
package com.sollatec.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class ToolbarAction extends AbstractAction {
  public Object target;

  public ToolbarAction(String text, ImageIcon icon, Object target) {
    super(text, icon);
    this.target = target;
    putValue(SHORT_DESCRIPTION, text);
  }

  public ToolbarAction(String text, ImageIcon icon) {
    this(text, icon, null);
  }

  public void actionPerformed(ActionEvent e) {
  }
}
