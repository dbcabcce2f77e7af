/*
 * Keeps font, size, style, decoration, color, text-format and vertical-align controls, and sends
 * each user change to the focused document item as a key/value pair through setStyleValue, which
 * calls applyPropertyAtCaret and then refreshes the document. loadStyle and loadFromElement copy
 * an item's current style into the controls while the changing flag is set, so listeners fired by
 * those updates do not write back. saveStyle and applyToElement copy the whole control state into
 * an item at once. setHandler appends a paragraph bar after a separator so one bar holds both sets
 * of controls.
 */
package com.app.doc;

import com.sollatec.swing.AlphaPicker;
import com.sollatec.swing.ColorButton;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FontFactory;
import com.sollatec.swing.Icons;
import com.sollatec.swing.MenuButton;
import com.sollatec.swing.PopupButton;
import com.sollatec.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
* Toolbar for text font and style settings.
*/
public class FontToolBar extends OverflowToolBar implements ChangeListener {

	/**
	 * Holds the recent fonts first, then one empty-string item as a separator, then every family
	 * name; refreshFontNames and the renderer both depend on that empty item.
	 */
	public EditableComboBox fontNameBox;
	private EditableComboBox fontSizeBox;
	public ColorButton fontColorButton, backColorButton;
	public JToggleButton boldToggle, italicToggle, underlineToggle;
	public JCheckBoxMenuItem strikeMenuItem, overlineMenuItem, shadowMenuItem, circleMenuItem, stressMenuItem, outlineMenuItem, rectMenuItem;
	public PopupButton formatMenu;

	private MenuButton alignSelector;

	private DocBuilder main;
	/**
	 * True only while loadStyle or loadFromElement push item state into the controls;
	 * setStyleValue, the recent-font update in applyFontName and the element path of the align
	 * listener all do nothing then.
	 */
	private boolean changing = false;
	private PopupButton stylesMenu;
	/**
	 * Static, so each constructed toolbar replaces it; loadStyle selects the item's format in it
	 * and shows its text on the status bar.
	 */
	public static EditableComboBox formatCombo;

	/**
	 * Last format string read by loadStyle, offered as the default text when the user picks the
	 * free-form format entry.
	 */
	private String formatText = "";
	/**
	 * Underline style read by loadStyle, 0 meaning none; the underline toggle and saveStyle send
	 * it when positive, otherwise 1.
	 */
	private int underlineStyle = 0;
	/**
	 * Copied from the item by loadStyle and written back by saveStyle; no control in this class
	 * changes it.
	 */
	private Color underlineColor = null;

	/**
	 * Index-matched with the align names in the constructor, so the selector's index maps to these
	 * strings in the listener, loadStyle, loadFromElement and saveStyle.
	 */
	private static final String[] alignValues = { "bottom", "center", "top", "embed" };

	public FontToolBar(final DocBuilder m) {
		super("文字");
		main = m;
		setRollover(true);
		// Button height, reused as the height of the font name and size combos.
		int ch = Icons.getButtonHeight();

		//Font name combo box
		fontNameBox = new EditableComboBox();
		fontNameBox.setToolTipText("字体");
		fontNameBox.setEditable(true);
		fontNameBox.setMaximumRowCount(10);
		populateFontNames();
		// The default font is selected before the listener is attached, so building the bar sends
		// no fontName change.
		fontNameBox.setSelectedItem(TextRun2.DEFAULT_FONT_NAME);
		fontNameBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					applyFontName();
				} catch (Exception ex) {
				}
			}
		});
		// Draws each family name in its own font, with the empty separator item shown as a dotted
		// line.
		fontNameBox.setRenderer(new ItemRenderer(this));
		fontNameBox.setPreferredSize(new Dimension(100, ch));
		fontNameBox.setMaximumSize(fontNameBox.getPreferredSize());
		Icons.wrapWithPadding(fontNameBox, 180);
		add(fontNameBox);

		fontSizeBox = FileDialogs.createFontSizeBox();
		// As with the font name, the default size is picked before the listener is added, so no
		// fontSize change is sent here.
		selectFontSize(TextRun2.defaultFontSize);
		fontSizeBox.setToolTipText("字号");
		fontSizeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyFontSize();
			}
		});
		fontSizeBox.setPreferredSize(new Dimension(56, ch));
		fontSizeBox.setMaximumSize(fontSizeBox.getPreferredSize());
		add(fontSizeBox);

		JButton zoomInBtn = new JButton(Resource.getIcon("plus"));
		zoomInBtn.setToolTipText("增大字体");
		zoomInBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setZoom(2);
			}
		});
		add(zoomInBtn);

		JButton zoomOutBtn = new JButton(Resource.getIcon("minus"));
		zoomOutBtn.setToolTipText("缩小字体");
		zoomOutBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setZoom(-2);
			}
		});
		add(zoomOutBtn);

		//Standard font style toggles
		boldToggle = new JToggleButton(Resource.getIcon("bold"));
		boldToggle.setToolTipText("粗体");
		boldToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontBold", String.valueOf(boldToggle.isSelected()));
			}
		});
		add(boldToggle);
		italicToggle = new JToggleButton(Resource.getIcon("italic"));
		italicToggle.setToolTipText("斜体");
		italicToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontItalic", String.valueOf(italicToggle.isSelected()));
			}
		});
		add(italicToggle);
		underlineToggle = new JToggleButton(Resource.getIcon("underline"));
		underlineToggle.setToolTipText("下划线");
		underlineToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontUnderline",
						String.valueOf(underlineToggle.isSelected() ? (underlineStyle > 0 ? underlineStyle : 1) : 0));
			}
		});
		add(underlineToggle);

		strikeMenuItem = new JCheckBoxMenuItem("删除线", Resource.getIcon("through"));
		strikeMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontThroughline", String.valueOf(strikeMenuItem.isSelected()));
			}
		});
		overlineMenuItem = new JCheckBoxMenuItem("上划线", Resource.getIcon("aboveline"));
		overlineMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontAboveline", String.valueOf(overlineMenuItem.isSelected()));
			}
		});
		shadowMenuItem = new JCheckBoxMenuItem("阴影", Resource.getIcon("shadow"));
		shadowMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontShadow", String.valueOf(shadowMenuItem.isSelected()));
			}
		});
		outlineMenuItem = new JCheckBoxMenuItem("描边", Resource.getIcon("outline"));
		outlineMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontOutline", String.valueOf(outlineMenuItem.isSelected()));
			}
		});
		stressMenuItem = new JCheckBoxMenuItem("着重号", Resource.getIcon("stress"));
		stressMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontStress", String.valueOf(stressMenuItem.isSelected()));
			}
		});
		circleMenuItem = new JCheckBoxMenuItem("带圈字符", Resource.getIcon("circle"));
		circleMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontCircle", String.valueOf(circleMenuItem.isSelected()));
			}
		});
		rectMenuItem = new JCheckBoxMenuItem("方框", Resource.getIcon("rectangle"));
		rectMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontRect", String.valueOf(rectMenuItem.isSelected()));
			}
		});

		stylesMenu = new PopupButton("其它样式");
		add(stylesMenu);
		JPopupMenu styleMenu = stylesMenu.getPopupMenu();
		JMenu underlineMenu = new JMenu("下划线");
		underlineMenu.setIcon(Resource.getIcon("underline"));
		styleMenu.add(underlineMenu);
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStyleValue("fontUnderline", ((JMenuItem) e.getSource()).getName());
			}
		};
		// Ten entries whose names "1" to "10" are the values sent as fontUnderline; each icon is a
		// 100x16 image with a line across the middle, 1 pixel wide for style 1 and 2 for the
		// others.
		for (int style = 1; style <= 10; style++) {
			JMenuItem mi = underlineMenu.add(new JMenuItem());
			BufferedImage bi = new BufferedImage(100, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) bi.getGraphics();
			g.setColor(Color.BLACK);
			g.setStroke(TextRun2.createStroke(style > 1 ? 2.0F : 1.0F));
			g.drawLine(0, 8, 100, 8);
			g.dispose();
			mi.setIcon(new ImageIcon(bi));
			mi.setName(String.valueOf(style));
			mi.addActionListener(al);
		}
		underlineMenu.addSeparator();

		AlphaPicker ap = new AlphaPicker(null);
		ap.setToolTipText("下划线色");
		ap.setName("underlineColor");
		// The picker reports through stateChanged, which sends its name "underlineColor" as the
		// key with the picked value.
		ap.changeListener = this;
		ap.setPreferredSize(new Dimension(100, Icons.getButtonHeight()));
		ap.setMaximumSize(ap.getPreferredSize());
		ap.setMinimumSize(ap.getPreferredSize());
		underlineMenu.add(ap);

		styleMenu.add(strikeMenuItem);
		styleMenu.add(overlineMenuItem);
		styleMenu.add(shadowMenuItem);
		styleMenu.add(outlineMenuItem);
		styleMenu.add(stressMenuItem);
		styleMenu.add(circleMenuItem);
		styleMenu.add(rectMenuItem);
		styleMenu.addSeparator();
		JMenuItem supMenuItem = new JMenuItem("上标", Resource.getIcon("sup"));
		supMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Superscript halves the current size with a floor of 6: size 24 sends 12, size 10
				// gives 5 and is raised to 6; valign is then set to top.
				int sz = getFontSize() / 2;
				if (sz < 6)
					sz = 6;
				setStyleValue("fontSize", String.valueOf(sz));
				setStyleValue("valign", String.valueOf("top"));
			}
		});
		styleMenu.add(supMenuItem);
		JMenuItem subMenuItem = new JMenuItem("下标", Resource.getIcon("sub"));
		subMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int sz = getFontSize() / 2;
				if (sz < 6)
					sz = 6;
				setStyleValue("fontSize", String.valueOf(sz));
				setStyleValue("valign", String.valueOf("bottom"));
			}
		});
		styleMenu.add(subMenuItem);
		JMenuItem nupMenuItem = new JMenuItem("正常");
		nupMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sends the combo's size unchanged, undoing the halved size applied by the
				// superscript or subscript entries, and resets valign to bottom.
				int sz = getFontSize();
				setStyleValue("fontSize", String.valueOf(sz));
				setStyleValue("valign", String.valueOf("bottom"));
			}
		});
		styleMenu.add(nupMenuItem);

		formatMenu = new PopupButton("文本格式化");
		formatMenu.setIcon(Resource.getIcon("percent"));
		JPopupMenu formatPopup = formatMenu.getPopupMenu();
		ActionListener fal = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each format entry stores its format code in its name, which is sent as the
				// ":format" value.
				setStyleValue(":format", ((JMenuItem) e.getSource()).getName());
			}
		};
		createFormatMenuItems(formatPopup, "数字", DocPropertyPanel.numberFormats, fal);
		createFormatMenuItems(formatPopup, "日期", DocPropertyPanel.dateFormats, fal);
		createFormatMenuItems(formatPopup, "文字", DocPropertyPanel.textCaseFormats, fal);

		JMenuItem oMenuItem = formatPopup.add(new JMenuItem("其它"));
		oMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current format is the default text; a null result from the dialog sends
				// nothing.
				String ret = ErrorHandler.inputTextWithDefault((Component) e.getSource(), "文本格式", formatText);
				if (ret != null) {
					setStyleValue(":format", ret);
				}
			}
		});
		formatPopup.addSeparator();
		JMenuItem nfMenuItem = formatPopup.add(new JMenuItem("清除"));
		// The empty name makes this entry send an empty format through the shared listener.
		nfMenuItem.setName("");
		nfMenuItem.addActionListener(fal);

		add(formatMenu);

		// Color buttons
		fontColorButton = new ColorButton("fontColor", "字体色", "cfont", Color.BLACK);
		fontColorButton.changeListener = this;
		add(fontColorButton);

		backColorButton = new ColorButton("backColor", "字体背景色", "cfontb", null);
		backColorButton.changeListener = this;
		add(backColorButton);

		JButton hrefButton = new JButton(Resource.getIcon("href"));
		hrefButton.setToolTipText("超链接");
		hrefButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FileDialogs.editHyperlink(main);
			}
		});
		add(hrefButton);

		String[] alignNames = { "底部", "居中", "顶部", "嵌入" };

		alignSelector = new MenuButton("垂直对齐");
		for (int i = 0; i < alignValues.length; i++) {
			// Icon keys are "align" plus the value, e.g. "alignbottom" or "aligncenter".
			alignSelector.addItem(alignNames[i], Resource.getIcon(new StringBuffer("align").append(alignValues[i]).toString()));
		}
		alignSelector.setItemListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DocCanvas di = main.getFocusedItem();
				// An element without editable content gets its model's verticalAlign set directly;
				// any other focused item gets valign applied at the caret.
				if (di instanceof ResizableElement && !di.hasEditableContent()) {
					if (!changing) {
						((ResizableElement) di).model.verticalAlign = alignValues[alignSelector.getSelectedIndex()];
						main.refreshCurrentDocument();
					}
				} else {
					setStyleValue("valign", alignValues[alignSelector.getSelectedIndex()]);
				}
			}
		});
		alignSelector.selectIndex(0);
		add(alignSelector);

		// Built fresh here and later kept in step with the loaded item's format by loadStyle.
		formatCombo = DocPropertyPanel.createFormatCombo();
		Icons.styleToolBar(this);
	}

	protected void refreshFontNames(String newName) {
		// An empty name, such as the separator item, leaves the list untouched.
		if (newName.length() > 0) {
			AppSettings.addRecentFont(newName);
			// Removes every entry above the empty separator; if there were no separator, all items
			// would be removed.
			for (int i = 0; i < fontNameBox.getItemCount(); i++) {
				if (fontNameBox.getItemAt(i).equals(""))
					break;
				fontNameBox.removeItemAt(i);
				// Removing shifts the next item down to index i, so i is stepped back to test it.
				i--; //Remove the recent entries above the separator
			}
			// Reinserts the updated recent list at the top, in the order AppSettings keeps it,
			// skipping empty entries.
			for (int i = 0; i < AppSettings.recentFonts.size(); i++) {
				if (((String) AppSettings.recentFonts.get(i)).length() > 0) {
					fontNameBox.insertItemAt(AppSettings.recentFonts.get(i), i);
				}
			}
		}
	}

	/**
	 * The size is sent as text: +2 from the zoom-in button, -2 from zoom-out.
	 */
	protected void setZoom(int size) {
		setStyleValue("zoom", String.valueOf(size));
	}

	protected void applyFontSize() {
		setStyleValue("fontSize", String.valueOf(getFontSize()));
	}

	/**
	 * Each row is {code} or {code, label}; the label is shown when present and the code always
	 * becomes the item name, which the shared listener sends as the format.
	 */
	private void createFormatMenuItems(JPopupMenu parent, String name, String[][] items, ActionListener al) {
		JMenu sub = new JMenu(name);
		JMenuItem mi;
		for (int i = 0; i < items.length; i++) {
			if (items[i].length > 1) {
				mi = new JMenuItem(items[i][1]);
			} else {
				mi = new JMenuItem(items[i][0]);
			}
			mi.setName(items[i][0]);
			mi.addActionListener(al);
			sub.add(mi);
		}
		parent.add(sub);
	}

	protected void applyFontName() {
		// The name is sent even while loading, but setStyleValue itself does nothing while
		// changing is set.
		setStyleValue("fontName", fontNameBox.getSelectedItem());
		if (!changing) {
			// Records the chosen name as recent, rebuilds the list above the separator and selects
			// index 0.
			refreshFontNames(fontNameBox.getSelectedItem().toString());
			fontNameBox.setSelectedIndex(0);
		}
	}

	protected void setStyleValue(String key, Object value) {
		if (!changing) {
			// Applies the value at the focused item's caret, then redraws the document.
			main.getFocusedItem().applyPropertyAtCaret(key, value);
			main.refreshCurrentDocument();
		}
	}

	/** The paragraph bar shown after the font controls (DocBuilder's topBarHandler). */
	private ParagraphToolBar paragraphBar;

	/**
	 * Joins the paragraph bar to this bar: its controls follow the font controls after a
	 * separator, so one top bar holds both. A second call replaces the first bar.
	 */
	public void setHandler(ParagraphToolBar bar) {
		if (paragraphBar != null)
			remove(paragraphBar);
		paragraphBar = bar;
		if (bar != null) {
			bar.setFloatable(false);
			bar.setBorder(null);
			addSeparator();
			add(bar);
		}
		revalidate();
	}

	public ParagraphToolBar getHandler() {
		return paragraphBar;
	}

	/**
	 * The selected item is either a ComboItem whose key is the size text or text the user typed;
	 * TextRun2.defaultFontSize is passed to the converter as the fallback value.
	 */
	public int getFontSize() {
		Object o = fontSizeBox.getSelectedItem();
		if (o instanceof ComboItem)
			o = ((ComboItem) o).key;
		return ValueConverter.toInt(o, TextRun2.defaultFontSize);
	}

	public void selectFontSize(int sz) {
		String selectSize = String.valueOf(sz);
		// Matches by key text, so size 12 selects the entry whose key is "12".
		for (int i = 0; i < fontSizeBox.getItemCount(); i++) {
			Object o = fontSizeBox.getItemAt(i);
			if (o instanceof ComboItem)
				o = ((ComboItem) o).key;
			if (o.equals(selectSize)) {
				fontSizeBox.setSelectedIndex(i);
				selectSize = "";
				break;
			}
		}
		// A size with no entry, e.g. 13, is shown as edited text instead.
		if (selectSize.length() > 0) {
			fontSizeBox.setSelectedItem(selectSize);
		}
	}

	public void loadStyle(FlowItem fi) {
		Font bf = fi.getBaseFont();
		// Set before any control changes so their listeners do not send values back to the item.
		changing = true;
		fontNameBox.setSelectedItem(FontFactory.getFamilyName(bf));
		selectFontSize(bf.getSize());
		boldToggle.setSelected(bf.isBold());

		italicToggle.setSelected(bf.isItalic());
		underlineToggle.setSelected(fi.getUnderline() > 0);
		underlineStyle = fi.getUnderline();
		underlineColor = fi.run.underlineColor;
		strikeMenuItem.setSelected(fi.isThroughline());
		overlineMenuItem.setSelected(fi.isAboveline());
		shadowMenuItem.setSelected(fi.run.shadow);
		outlineMenuItem.setSelected(fi.run.outline);
		circleMenuItem.setSelected(fi.run.circle);
		rectMenuItem.setSelected(fi.run.rect);
		stressMenuItem.setSelected(fi.run.stress);

		// Colors are shown on the buttons as hex text.
		backColorButton.setText(ColorUtil.toHex(fi.getBackColor()));
		fontColorButton.setText(ColorUtil.toHex(fi.getFontColor()));

		formatText = fi.run.format;

		//Update the displays
		boolean matched = false;
		for (int k = 0; k < alignValues.length; k++) {
			if (alignValues[k].equals(fi.run.verticalAlign)) {
				alignSelector.selectIndex(k);
				matched = true;
				break;
			}
		}
		// A missing or unknown alignment falls back to index 0, "bottom".
		if (!matched)
			alignSelector.selectIndex(0);
		if (fi.run.format.length() > 0) {
			boolean found = false;
			// Format entries may be ComboItems, compared by key, or plain values, compared
			// directly; an unmatched format is set as free text.
			for (int k = 0; k < formatCombo.getItemCount(); k++) {
				if (formatCombo.getItemAt(k) instanceof ComboItem) {
					if (((ComboItem) formatCombo.getItemAt(k)).key.equals(fi.run.format)) {
						formatCombo.setSelectedIndex(k);
						found = true;
						break;
					}
				} else {
					if (formatCombo.getItemAt(k).equals(fi.run.format)) {
						formatCombo.setSelectedIndex(k);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				formatCombo.setSelectedItem(fi.run.format);
			}
		} else {
			formatCombo.setSelectedItem("");
		}
		// Status bar slot 0 shows the selected format text.
		main.statusBar.setText(0, formatCombo.getSelectedItem().toString());
		changing = false;
	}

	public void loadFromElement(ResizableElement di) {
		changing = true;
		// Unlike loadStyle, an unknown alignment leaves the selector as it was.
		for (int i = 0; i < alignValues.length; i++) {
			if (alignValues[i].equals(di.model.verticalAlign)) {
				alignSelector.selectIndex(i);
				break;
			}
		}
		if (di instanceof TextUtil) {
			// Only name, size, bold, italic and color keys are read from the parsed font; any
			// other key is ignored.
			Map<String, String> fp = ((TextAreaElement) di.model).parseFont();
			for (String key : fp.keySet()) {
				if (key.equals("name")) {
					fontNameBox.setSelectedItem((String) fp.get(key));
				} else if (key.equals("size")) {
					selectFontSize(ValueConverter.toInt(fp.get(key)));
				} else if (key.equals("bold")) {
					boldToggle.setSelected(fp.get(key).equals("true"));
				} else if (key.equals("italic")) {
					italicToggle.setSelected(fp.get(key).equals("true"));
				} else if (key.equals("color")) {
					fontColorButton.setText(fp.get(key));
				}
			}
		}
		changing = false;
	}

	/**
	 * Writes the toolbar state into the item. Colors are the buttons' colors (loadStyle sets them
	 * from hex text, so text that does not parse stores null).
	 */
	public void saveStyle(FlowItem fi) {
		fi.setProperty("fontColor", fontColorButton.getColor());
		fi.setProperty("backColor", backColorButton.getColor());
		fi.setProperty("fontName", fontNameBox.getSelectedItem());
		fi.setProperty("fontSize", String.valueOf(getFontSize()));
		fi.setProperty("fontUnderline", String.valueOf(underlineToggle.isSelected() ? (underlineStyle > 0 ? underlineStyle : 1) : 0));
		fi.setProperty("underlineColor", underlineColor);
		fi.setProperty("fontThroughline", String.valueOf(strikeMenuItem.isSelected()));
		fi.setProperty("fontAboveline", String.valueOf(overlineMenuItem.isSelected()));
		fi.setProperty("fontShadow", String.valueOf(shadowMenuItem.isSelected()));
		fi.setProperty("fontOutline", String.valueOf(outlineMenuItem.isSelected()));
		fi.setProperty("fontCircle", String.valueOf(circleMenuItem.isSelected()));
		fi.setProperty("fontStress", String.valueOf(stressMenuItem.isSelected()));
		fi.setProperty("fontRect", String.valueOf(rectMenuItem.isSelected()));
		fi.setProperty("fontBold", String.valueOf(boldToggle.isSelected()));
		fi.setProperty("fontItalic", String.valueOf(italicToggle.isSelected()));
		// Uses the selector's index to pick the matching alignValues string.
		fi.setProperty("valign", alignValues[alignSelector.getSelectedIndex()]);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() instanceof AlphaPicker) {
			AlphaPicker ap = (AlphaPicker) e.getSource();
			// The source's name becomes the property key, so each picker or color button sends
			// under its own name.
			setStyleValue(ap.getName(), ap.getValue());
		} else if (e.getSource() instanceof ColorButton) {
			ColorButton cb = (ColorButton) e.getSource();
			setStyleValue(cb.getName(), cb.getColor());
		}
	}

	public void populateFontNames() {
		// Rebuilds the full list: recent fonts, the empty separator, then every family name from
		// FontFactory.
		String[] names = FontFactory.getFamilyNames();
		fontNameBox.removeAllItems();
		for (int i = 0; i < AppSettings.recentFonts.size(); i++) {
			String ff = (String) AppSettings.recentFonts.get(i);
			if (ff.length() > 0)
				fontNameBox.insertItemAt(ff, i);
		}
		fontNameBox.addItem(""); //Flag line for the recent ones
		for (int i = 0; i < names.length; i++) {
			fontNameBox.addItem(names[i]);
		}
	}

	public void applyToElement(ResizableElement di) {
		// Change the font of the item.
		if (di instanceof TextUtil) {
			// Text elements get only name, color, size, bold and italic, applied at the caret.
			di.applyPropertyAtCaret("fontName", fontNameBox.getSelectedItem());
			di.applyPropertyAtCaret("fontColor", fontColorButton.getColor());
			di.applyPropertyAtCaret("fontSize", String.valueOf(getFontSize()));
			di.applyPropertyAtCaret("fontBold", String.valueOf(boldToggle.isSelected()));
			di.applyPropertyAtCaret("fontItalic", String.valueOf(italicToggle.isSelected()));
		} else if (di.floatingItems.size() > 0) {
			// Otherwise the whole toolbar state is saved into the first FlowItem of the first
			// floating block, then rows are laid out again and repainted.
			ItemBlock ib = (ItemBlock) di.floatingItems.get(0);
			if (ib.children.size() > 0 && ib.children.get(0) instanceof FlowItem) {
				saveStyle((FlowItem) ib.children.get(0));
				di.layoutRows();
				di.repaint();
			}
		}
		// A non-shape element whose model height is below the font size plus 10 is resized; e.g.
		// with size 12 the threshold is 22, and the new height is the pixel size of 22 plus twice
		// the page height in pixels.
		if (!(di instanceof ShapeItem) && di.model.height < main.topBar.getFontSize() + 10) {
			di.setSize(di.getWidth(), main.scaleToPx(main.topBar.getFontSize() + 10) + main.getPageHeightPx() * 2);
		}
	}

	/**
	 * Returns a new ItemLabel for each cell; the list values are taken to be strings.
	 */
	static class ItemRenderer extends JComponent implements ListCellRenderer {

		final FontToolBar owner;

		ItemRenderer(FontToolBar owner) {
			super();
			this.owner = owner;
		}

		/* (non-Javadoc)
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			return new ItemLabel(owner, (String) value, isSelected);
		}

	}

	static class ItemLabel extends JLabel {

		public boolean selected;
		final FontToolBar owner;

		/**
		 * The preferred height of 22 fits the 16-point preview text drawn 4 pixels above the
		 * bottom.
		 */
		public ItemLabel(FontToolBar owner, String fontFamilyName, boolean selected) {
			super();
			this.owner = owner;
			setText(fontFamilyName);
			setPreferredSize(new Dimension(0, 22));
			this.selected = selected;
		}

		/* (non-Javadoc)
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			if (selected) {
				g2.setColor(Icons.getSelectionBackground());
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.setColor(Icons.getSelectionForeground());
			} else {
				g2.setColor(Color.BLACK);
			}
			if (getText().length() > 0) {
				// The name "xdoc" is drawn in the default font; any other name uses its own
				// family, through getDisplayableFont for the given text.
				if (!getText().equals("xdoc")) {
					Font f = FontFactory.getFont(getText(), Font.PLAIN, 16.0f);
					g2.setFont(FontFactory.getDisplayableFont(f, getText()));
				} else {
					g2.setFont(FontFactory.getDefaultFont(Font.PLAIN, 16));
				}
				g2.drawString(getText(), 4, getHeight() - 4);
			} else {
				// Draw dotted line
				Stroke s;
				// Dash and gap both 2 pixels, drawn at y 12 to mark the separator between recent
				// and all fonts.
				s = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f, new float[] { 2.0f }, 1.0f);
				g2.setStroke(s);
				g2.drawLine(0, 12, getWidth(), 12);
			}
		}
	}
}
