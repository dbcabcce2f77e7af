/*
 * A date field: a text field with a button beside it that opens a calendar popup. One popup
 * holding one CalendarPanel is shared by every instance. actionPerformed seeds the calendar from
 * the item's value, or from today, and then shows the popup under the clicked instance. applyDate
 * then writes the chosen date back to that instance, which it finds as the popup's invoker.
 */
package com.hg.jpdprint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class CalendarDelegate extends JComponent implements ActionListener {
	
	private JTextField textField;
	private JButton button;

	private Item item;
	
	/**
	 * The popup is static, so only one calendar can be open at a time, and each instance shows
	 * that same popup.
	 */
	private static JPopupMenu	popup  = new JPopupMenu();
	private static CalendarPanel	calendar;
	
	/**
	 * The same pattern both parses the seed date and formats the chosen one, so a stored value
	 * reads back the same way.
	 */
	private static String datePattern = "yyyy-MM-dd";
	
	static {
		popup.setLayout(new BorderLayout());
		calendar = new CalendarPanel();
		popup.add(calendar);
	}
	
	public static void applyDate(Date date) {
		// popup.show in actionPerformed makes the clicked instance the invoker, so this call is
		// valid only after some instance has shown the popup.
		CalendarDelegate cd = (CalendarDelegate) popup.getInvoker();
		if (cd.item != null)
			cd.item.setValue(new SimpleDateFormat(datePattern).format(date));
		else
			cd.textField.setText(new SimpleDateFormat(datePattern).format(date));
		popup.setVisible(false);
	}

	public CalendarDelegate() {
		this(null);
	}
	
	public CalendarDelegate(Item i) {
		item = i;

		setLayout(new BorderLayout());
		textField = new JTextField();
		if (item != null)
			textField.addFocusListener(i);
		add(textField, BorderLayout.CENTER);
		
		button = new JButton(Resource.getIcon("date"));
		button.setBorder(BorderFactory.createEmptyBorder());
		button.addActionListener(this);
		button.setBackground(Color.WHITE);
		add(button, BorderLayout.EAST);
	}
	
	public void setText(String t) {
		textField.setText(t);
	}
	
	public String getText() {
		return textField.getText();
	}
	
	/**
	 * These overrides forward styling and state to the inner text field and button.
	 */
	public void setEnabled(boolean enabled) {
		textField.setEnabled(enabled);
		button.setEnabled(enabled);
	}
	
	public void setToolTipText(String t) {
		textField.setToolTipText(t);
	}
	
	public void setBackground(Color c) {
		textField.setBackground(c);
		button.setBackground(c);
	}
	
	public void setForeground(Color c) {
		textField.setForeground(c);
	}
	
	public void setBorder(Border b) {
		textField.setBorder(b);
	}
	
	public void setFont(Font f) {
		textField.setFont(f);
	}
	
	public void actionPerformed(ActionEvent e) {
		try {
			Date date;
			date = new SimpleDateFormat(datePattern).parse(item.getValue2());
			calendar.applyDate(date);
		} catch (Exception e1) {
			// Fall back to today when there is no item or its value is not a date
			calendar.applyDate(new Date());
		}
		
		// Opens the popup left-aligned and directly below this component.
		popup.show(this, 0, getHeight());
	}

	public void setHorizontalAlignment(int align) {
		textField.setHorizontalAlignment(align);
	}
}
