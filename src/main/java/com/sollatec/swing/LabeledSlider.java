/*
 * Popup button whose menu holds a slider with ticks and labels, above a centred label that shows
 * the slider's value. The label stays in step in two ways: stateChanged rewrites it on every
 * slider change, and setSliderValue also writes it directly.
 */
package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LabeledSlider extends PopupButton implements ChangeListener {
  public JSlider slider;
  private JLabel valueLabel = new JLabel();

  public LabeledSlider(String texts, String iconName, int minimum, int maximum,
                       int minorTickCount, int majorTickCount) {
    super(texts, iconName);
    valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
    valueLabel.setBorder(Icons.getTextFieldBorder());
    slider = new JSlider();
    slider.setPreferredSize(new Dimension(200, 60));
    slider.setPaintTicks(true);
    slider.setPaintLabels(true);
    slider.setMinimum(minimum);
    slider.setMaximum(maximum);
    slider.addChangeListener(this);
    slider.setMinorTickSpacing(minorTickCount);
    slider.setMajorTickSpacing(majorTickCount);
    // This runs after the listener is attached, so the label is filled whenever the call changes
    // the value. A 0 below the minimum is clamped to the minimum by the slider model.
    slider.setValue(0);
    popupMenu.setLayout(new BorderLayout());
    popupMenu.add(slider, BorderLayout.CENTER);
    popupMenu.add(valueLabel, BorderLayout.SOUTH);
  }

  public void stateChanged(ChangeEvent e) {
    valueLabel.setText(String.valueOf(slider.getValue()));
  }

  public void setSliderValue(int value) {
    slider.setValue(value);
    // Writing the label directly covers the case where setValue fires no change event because the
    // value is already equal.
    valueLabel.setText(String.valueOf(value));
  }
}
