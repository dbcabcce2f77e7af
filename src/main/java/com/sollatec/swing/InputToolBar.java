/*
 * Combines a multi-line InputField with a trailing icon button in a fixed, borderless toolbar and
 * exposes the field's text as its string value. The protected text field holds a snapshot of the
 * field's content, taken when the inner text area gains focus and again when the button is
 * pressed. A change event goes to the single changeListener when the text area loses focus and
 * after each button press.
 */
package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InputToolBar extends JToolBar implements FocusListener,
		StringValue {
	protected InputField input;
	protected JButton button;
	protected String text = "";
	public ChangeListener changeListener;

	public InputToolBar() {
		this("");
	}

	public InputToolBar(String text) {
		super();
		this.setLayout(new BorderLayout());
		this.setFloatable(false);
		this.setRollover(true);
		
		this.setBorder(null);
		
		input = new InputField(text);
		input.setPreferredSize(new Dimension(0, 80));
		input.setMinimumSize(new Dimension(0, 80));
		input.textArea.addFocusListener(this);
		// getIconName is called from the constructor, so an override runs before the subclass's
		// own fields are set and must not read them.
		button = new JButton(Resource.getIcon(getIconName()));
		button.addActionListener(new ActionBase(this) {
			public void actionPerformed(ActionEvent e) {
				onButtonClick();
			}
		});
		this.add(input, BorderLayout.CENTER);
		this.add(button, BorderLayout.EAST);

	}

	public String getText() {
		return input.getText();
	}

	public void setText(String text) {
		input.setText(text);
	}

	protected String getIconName() {
		return "three";
	}

	protected void onActivate() {

	}

	private void captureText() {
		this.text = input.getText();
	}

	private void notifyChange() {
		fireStateChanged();
	}

	public void focusGained(FocusEvent e) {
		captureText();
		
	}

	public void focusLost(FocusEvent e) {
		notifyChange();
	}
	
	/**
	 * Only the listener held in changeListener is notified, with this toolbar as the event source;
	 * nothing happens while it is null.
	 */
	public void fireStateChanged() {
		if (changeListener != null) {
			changeListener.stateChanged(new ChangeEvent(this));
		}
	}

	public InputField getInput() {
		return input;
	}

	/**
	 * Tooltips are set on the field and the button, not on the toolbar itself.
	 */
	public void setToolTipText(String text) {
		input.setToolTipText(text);
		button.setToolTipText(text);
	}

	public void setIcon(Icon icon) {
		this.button.setIcon(icon);
	}

	/**
	 * Order matters here: the text is captured before the onActivate hook runs, and listeners hear
	 * of the change only after the hook returns.
	 */
	protected void onButtonClick() {
		captureText();
		onActivate();
		notifyChange();
	}

	public String getValue() {
		return getText();
	}

	public void setValue(String value) {
		setText(value);
	}
}
