package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.hg.util.ColorUtil;

/**
 * 颜色和透明度选择框: a color button with the color's text beside it. The palette popup (colors,
 * "其他颜色..." and an alpha slider) is shared by every ColorButton and AlphaPicker; the choice
 * goes to currentButton, the button that opened it.
 */
public class AlphaPicker extends JPanel implements ChangeListener {
	/**
	 * Sixteen colors, laid out as two rows of eight.
	 */
	private static final Color[] PALETTE = { Color.BLACK, Color.DARK_GRAY, Color.GRAY,
			Color.LIGHT_GRAY, Color.WHITE, Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA, Color.PINK, new Color(128, 0, 0),
			new Color(0, 128, 0), new Color(0, 0, 128) };

	/**
	 * Set to the button that opened the popup; while it is null, a choice changes nothing.
	 */
	public static ColorButton currentButton;
	/**
	 * Alpha from 0 to 255, starting at 255 (opaque); one slider shared by every picker, so its
	 * value carries over.
	 */
	public static JSlider alphaInput = new JSlider(0, 255, 255);
	/**
	 * Must come after alphaInput: createPopup adds the slider, which would still be null if this
	 * ran first.
	 */
	public static JPopupMenu popup = createPopup();

	public ChangeListener changeListener;
	protected ColorButton button;
	private JLabel text = new JLabel();

	public AlphaPicker(Color color) {
		// The icon defaults to "color".
		this(color, "color");
	}

	/**
	 * @param icon the name of the icon drawn above the color bar
	 */
	public AlphaPicker(Color color, String icon) {
		super(new BorderLayout());
		button = new ColorButton("", "颜色", icon, color);
		// The picker hears its button's changes, so the text and listeners follow each choice.
		button.changeListener = this;
		add(button, BorderLayout.WEST);
		add(text, BorderLayout.CENTER);
		showText();
	}

	public void setToolTipText(String tip) {
		super.setToolTipText(tip);
		// The tooltip also goes on the button, which would otherwise show none of its own.
		button.setToolTipText(tip);
	}

	/**
	 * The color as ColorUtil.toHex writes it; "" when no color is set.
	 */
	public String getValue() {
		return button.getColor() == null ? "" : ColorUtil.toHex(button.getColor());
	}

	public void setValue(String value) {
		// showText reads the color back from the button, so the text follows it.
		button.setText(value);
		showText();
	}

	public Color getColor() {
		return button.getColor();
	}

	private void showText() {
		text.setText(" " + getValue());
	}

	/**
	 * Called with each color chosen; subclasses react to it.
	 */
	public void colorChanged(Color c) {
	}

	/**
	 * The text is updated first, then the colorChanged hook, then the outside listener with this
	 * picker as source.
	 */
	public void stateChanged(ChangeEvent e) {
		showText();
		colorChanged(button.getColor());
		if (changeListener != null)
			changeListener.stateChanged(new ChangeEvent(this));
	}

	/**
	 * Gives the chosen color, with the alpha of the slider, to the button that opened the popup.
	 */
	static void choose(Color c) {
		// The popup closes even when nothing is applied.
		popup.setVisible(false);
		// A null color comes from a cancelled color dialog.
		if (currentButton == null || c == null)
			return;
		// The red, green and blue come from the chosen color, the alpha from the slider; a slider
		// at 128 makes the color half transparent.
		currentButton.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaInput.getValue()));
		currentButton.fireChange();
	}

	private static JPopupMenu createPopup() {
		JPopupMenu menu = new JPopupMenu();
		// Two rows, with half the palette in each.
		JPanel colors = new JPanel(new GridLayout(2, PALETTE.length / 2, 2, 2));
		for (int i = 0; i < PALETTE.length; i++) {
			final Color c = PALETTE[i];
			JButton b = new JButton();
			b.setBackground(c);
			b.setOpaque(true);
			b.setBorderPainted(false);
			b.setPreferredSize(new java.awt.Dimension(16, 16));
			b.setToolTipText(ColorUtil.toHex(c));
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choose(c);
				}
			});
			colors.add(b);
		}
		JButton more = new JButton("其他颜色...");
		more.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current color is read before the popup closes and opens the dialog.
				Color old = currentButton != null ? currentButton.getColor() : null;
				popup.setVisible(false);
				// A cancelled dialog returns null, and choose only hides the popup.
				choose(JColorChooser.showDialog(Icons.getOwnerFrame(), "颜色", old));
			}
		});
		JPanel alpha = new JPanel(new BorderLayout());
		alpha.add(new JLabel("透明度"), BorderLayout.WEST);
		alpha.add(alphaInput, BorderLayout.CENTER);
		JPanel panel = new JPanel(new BorderLayout(2, 2));
		panel.add(colors, BorderLayout.NORTH);
		panel.add(alpha, BorderLayout.CENTER);
		panel.add(more, BorderLayout.SOUTH);
		menu.add(panel);
		return menu;
	}
}
