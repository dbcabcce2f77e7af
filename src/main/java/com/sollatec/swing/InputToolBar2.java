package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A one-line text input with a trailing button.
 */
public class InputToolBar2 extends JToolBar implements FocusListener, StringValue {
  protected SearchField textField; // The current input
  protected JButton button; // Trailing button
  protected String savedText = "";
  /**
   * This is a single listener and may be null. It is fired on Enter, on focus loss and on a button
   * press.
   */
  public ChangeListener changeListener;

  public InputToolBar2() {
    this("");
  }

  public InputToolBar2(String initialText) {
    super();
    setLayout(new BorderLayout());
    setFloatable(false);
    setRollover(true);
    setBorder(null);

    // Input components
    textField = new SearchField(initialText);
    // A width of 0 leaves the width to the BorderLayout centre. The height matches the buttons.
    textField.setPreferredSize(new Dimension(0, Icons.getButtonHeight()));
    textField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleAction();
      }
    });
    textField.addFocusListener(this);

    // Trailing button
    button = new JButton(Resource.getIcon(getButtonText()));
    // The body calls commitText directly and does not use the ActionBase target.
    button.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent e) {
        commitText();
      }
    });

    add(textField, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
  }

  // Get & set text
  public String getText() {
    return textField.getText();
  }

  public void setText2(String value) {
    textField.setText(value);
  }

  /**
   * The text, as a form field reads it.
   */
  public String getValue() {
    return getText();
  }

  /**
   * Goes through setText2, so subclasses that show the value otherwise see it too.
   */
  public void setValue(String value) {
    setText2(value);
  }

  /**
   * The icon name of the button.
   * @return the icon name
   */
  protected String getButtonText() {
    // This is called from the constructor, so an override runs before the subclass's own fields
    // are initialized. It should return a constant.
    return "three";
  }

  /**
   * Hook invoked when the button is pressed; does nothing by default.
   */
  protected void onReset() {}

  /**
   * Remember the current text.
   */
  private void saveText() {
    savedText = textField.getText();
  }

  /**
   * Enter and focus loss only fire the change. They leave savedText as it was when focus arrived.
   */
  private void handleAction() {
    fireChanged();
  }

  public void focusGained(FocusEvent e) {
    saveText();
  }

  public void focusLost(FocusEvent e) {
    // This fires on every focus loss, even when the text is unchanged.
    handleAction();
  }

  protected void fireChanged() {
    if (changeListener != null) {
      // The event source is this toolbar, not the text field.
      changeListener.stateChanged(new ChangeEvent(this));
    }
  }

  public SearchField getTextField() {
    return textField;
  }

  /**
   * Puts the same tip on both children. The toolbar's own tooltip stays unset.
   */
  public void setToolTipText(String text) {
    textField.setToolTipText(text);
    button.setToolTipText(text);
  }

  public void setIcon2(Icon icon) {
    button.setIcon(icon);
  }

  /**
   * Button action: saves the text and fires a change.
   */
  protected void commitText() {
    // The text is saved before onReset runs, and the change fires last, so listeners see the state
    // after the hook.
    saveText();
    onReset();
    handleAction();
  }
}
