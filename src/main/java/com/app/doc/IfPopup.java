/*
 * A shared popup for choosing an eight-bit line pattern, where each bit switches one line of a box
 * icon: the four edges, the two diagonals and the middle horizontal and vertical lines. Every
 * field and the popup are static, so all instances share one set of checkboxes; commitText points
 * changeListener2 at the calling instance, loads its text into the checkboxes and shows the popup
 * beneath it. A toolbar preset or the OK button calls confirm, which sends the selected bits back
 * through that listener as the new text.
 */
package com.app.doc;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import com.hg.util.StringUtil;

public class IfPopup extends com.sollatec.swing.InputToolBar2 {

	public static JPopupMenu popupMenu = new JPopupMenu();

	public static JComponent component;

	public static ActionListener changeListener2;

	/**
	 * Index i matches character i of the bit string, so bitBoxes[2] controls the right edge.
	 */
	static JCheckBox[] bitBoxes;

	private static JButton previewButton;

	static {
		popupMenu.setLayout(new BorderLayout());
		JPanel checkPanel = new JPanel(new BorderLayout());
		bitBoxes = new JCheckBox[8];
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				updatePreview();
			}
		};
		for (int i = 0; i < bitBoxes.length; i++) {
			bitBoxes[i] = new JCheckBox();
			bitBoxes[i].setBorderPainted(true);
			// Each checkbox icon shows only its own line: for i = 2 padLeft gives "001", which
			// drawIcon pads to "00100000".
			bitBoxes[i].setIcon(bitsToIcon(StringUtil.padLeft("1", i + 1, "0")));
			bitBoxes[i].addActionListener(listener);
		}
		// The boxes sit where their lines appear in the icon, with the diagonals at the top
		// corners, the middle lines at the bottom corners and the preview in the centre.
		checkPanel.add(bitBoxes[0], BorderLayout.WEST);
		JPanel middlePanel = new JPanel(new BorderLayout());
		middlePanel.add(bitBoxes[1], BorderLayout.CENTER);
		middlePanel.add(bitBoxes[4], BorderLayout.WEST);
		middlePanel.add(bitBoxes[5], BorderLayout.EAST);
		checkPanel.add(middlePanel, BorderLayout.NORTH);
		checkPanel.add(bitBoxes[2], BorderLayout.EAST);
		JPanel lowerPanel = new JPanel(new BorderLayout());
		lowerPanel.add(bitBoxes[3], BorderLayout.CENTER);
		lowerPanel.add(bitBoxes[6], BorderLayout.WEST);
		lowerPanel.add(bitBoxes[7], BorderLayout.EAST);
		checkPanel.add(lowerPanel, BorderLayout.SOUTH);
		previewButton = new JButton();
		previewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Clicking the preview inverts every line, e.g. "11110000" becomes "00001111".
				for (int i = 0; i < bitBoxes.length; i++) {
					bitBoxes[i].setSelected(!bitBoxes[i].isSelected());
				}
				updatePreview();
			}
		});
		checkPanel.add(previewButton, BorderLayout.CENTER);
		String[] bitStrings = new String[] { "0000", "0001", "0101", "1111", "111111", "11110011", "11111111" };
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A preset's bit string is kept in the button's name, and choosing one confirms at
				// once without the OK button.
				setBits(((JButton) event.getSource()).getName());
				confirm();
			}
		};
		for (int i = 0; i < bitStrings.length; i++) {
			JButton button = new JButton(bitsToIcon(bitStrings[i]));
			button.setName(bitStrings[i]);
			button.addActionListener(buttonListener);
			toolBar.add(button);
		}
		popupMenu.add(toolBar, BorderLayout.NORTH);
		popupMenu.add(checkPanel, BorderLayout.CENTER);
		JButton okButton = new JButton("确定");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				confirm();
			}
		});
		popupMenu.add(okButton, BorderLayout.SOUTH);
		popupMenu.setPopupSize(200, 220);
	}

	public void setText2(String string) {
		super.setText2(string);
		// The field's button shows the pattern as a 16-pixel icon.
		button.setIcon(bitsToIcon(string));
	}

	protected void commitText() {
		// Replaced on each call, so the popup reports to whichever instance opened it last.
		changeListener2 = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setText2(getSelectedBits());
				fireChanged();
			}
		};
		setBits(getText());
		popupMenu.show(IfPopup.this, 0, getHeight());
	}

	public static Icon bitsToIcon(String bits) {
		return drawIcon(bits, 16);
	}

	public static Icon drawIcon(String bits, int size) {
		// An empty pattern draws the plain box, and shorter strings are padded with zeros, so
		// "0101" draws only the top and bottom edges.
		if (bits.length() == 0) {
			bits = "1111";
		}
		// The frame is one pixel smaller than the image so that lines on the right and bottom
		// edges stay inside it.
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, size - 1, size - 1);
		GeneralPath path = new GeneralPath();
		bits = StringUtil.padRight(bits, 8, "0");
		// bit order: left, top, right, bottom, both diagonals, horizontal middle, vertical middle
		int index = 0;
		if (bits.charAt(index++) == '1') {
			path.moveTo(0, (float) rect.getHeight());
			path.lineTo(0, 0);
		}
		if (bits.charAt(index++) == '1') {
			path.moveTo(0, 0);
			path.lineTo((float) rect.getWidth(), 0);
		}
		if (bits.charAt(index++) == '1') {
			path.moveTo((float) rect.getWidth(), 0);
			path.lineTo((float) rect.getWidth(), (float) rect.getHeight());
		}
		if (bits.charAt(index++) == '1') {
			path.moveTo((float) rect.getWidth(), (float) rect.getHeight());
			path.lineTo(0, (float) rect.getHeight());
		}
		if (bits.charAt(index++) == '1') {
			path.moveTo(0, 0);
			path.lineTo((float) rect.getWidth(), (float) rect.getHeight());
		}
		if (bits.charAt(index++) == '1') {
			path.moveTo((float) rect.getWidth(), 0);
			path.lineTo(0, (float) rect.getHeight());
		}
		if (bits.charAt(index++) == '1') {
			path.moveTo(0, (float) rect.getHeight() / 2);
			path.lineTo((float) rect.getWidth(), (float) rect.getHeight() / 2);
		}
		if (bits.charAt(index++) == '1') {
			path.moveTo((float) rect.getWidth() / 2, 0);
			path.lineTo((float) rect.getWidth() / 2, (float) rect.getHeight());
		}
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) image.getGraphics();
		g2.setColor(Color.WHITE);
		// Each line is drawn first 4 pixels wide in white and then 1 pixel wide in black, giving
		// the black line a white outline.
		g2.setStroke(new BasicStroke(4f));
		g2.draw(path);
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(1));
		g2.draw(path);
		return new ImageIcon(image);
	}

	protected static void updatePreview() {
		previewButton.setIcon(drawIcon(getSelectedBits(), 64));
	}

	public static String getSelectedBits() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bitBoxes.length; i++) {
			buffer.append(bitBoxes[i].isSelected() ? "1" : "0");
		}
		// a plain box is returned in its short form
		if (buffer.toString().equals("11110000")) {
			return "1111";
		} else {
			return buffer.toString();
		}
	}

	/**
	 * Shows the popup with the given pattern without touching changeListener2, so confirming still
	 * reports to the last instance that called commitText.
	 */
	public static void showWithBits(String bits) {
		setBits(bits);
		popupMenu.setVisible(true);
	}

	public static void setBits(String bits) {
		// Same padding as drawIcon, e.g. "0101" selects only boxes 1 and 3.
		if (bits.length() == 0) {
			bits = "1111";
		}
		bits = StringUtil.padRight(bits, 8, "0");
		for (int i = 0; i < bitBoxes.length; i++) {
			bitBoxes[i].setSelected((bits.charAt(i) == '1'));
		}
		updatePreview();
	}

	protected static void confirm() {
		// changeListener2 is only set in commitText, so this relies on the popup having been
		// opened through an instance first.
		changeListener2.actionPerformed(null);
		popupMenu.setVisible(false);
	}

}
