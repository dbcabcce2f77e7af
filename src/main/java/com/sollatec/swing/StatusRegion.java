package com.sollatec.swing;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * Label with a fixed row height; empty text is shown as a single space.
 */
public class StatusRegion extends JLabel {
  public final static int ROW_HEIGHT = 24;

  /**
   * A width of 0 leaves the width to the layout. The height is always 24.
   */
  public StatusRegion(String text, int width) {
    setBorder(Icons.getTextFieldBorder());
    setPreferredSize(new Dimension(width, ROW_HEIGHT));
    setText(text);
  }

  public StatusRegion(String text) {
    this(text, 0);
  }

  /**
   * text must not be null, since its length is read.
   */
  public void setText(String text) {
    // A single space keeps the label at text height when the text is empty. The tooltip mirrors
    // whatever is shown.
    if (text.length() == 0) {
      text = " ";
    }
    super.setText(text);
    setToolTipText(text);
  }
}
