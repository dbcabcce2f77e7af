/*
 * Listener base that stores the constructor argument in target and then calls initialize. Both
 * hooks do nothing until a subclass overrides them.
 */
package com.sollatec.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ActionBase implements ActionListener {
  public Object target;

  public ActionBase(Object value) {
    target = value;
    initialize();
  }

  protected void initialize() {}

  public void actionPerformed(ActionEvent e) {}
}
