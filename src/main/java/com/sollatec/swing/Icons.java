/*
 * Static Swing helpers for the designer windows: sizes and colors taken from the current look and
 * feel, toolbar, tab and combo styling, popup placement, file-type icons, and the frame and icon
 * that dialogs adopt. setWindowIcon or register records the component whose frame getOwnerFrame
 * later returns, while the button height, text border and icon map are cached on first use.
 */
package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileSystemView;

import com.hg.util.FileUtil;
import com.hg.util.StringUtil;

public class Icons {
	public static final int POSITION_TOP = 1;
	public static final int POSITION_LEFT = 2;
	public static final int POSITION_BOTTOM = 3;
	public static final int POSITION_RIGHT = 4;
	private static int cachedButtonHeight = -1;
	/**
	 * Until setWindowIcon or register is called, owners resolve to the option pane's shared root
	 * frame.
	 */
	private static Component rootComponent = JOptionPane.getRootFrame();
	private static Image iconImage;
	/**
	 * Moves keyboard focus to the next component, e.g. when added as a text field's action
	 * listener so Enter behaves like Tab.
	 */
	public static ActionListener focusNextAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.focusNextComponent();
		}
	};
	public static boolean enabled = false;
	private static Dimension fixedSize;
	private static Border textFieldBorder;

	public static Window getActiveWindow2() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	/**
	 * Measured once from a button with an icon, capped at 26 pixels, and raised by 2 for
	 * look-and-feel classes whose name contains the checked text past its first character; later
	 * look-and-feel changes do not refresh it.
	 */
	public static int getButtonHeight() {
		if (cachedButtonHeight < 0) {
			cachedButtonHeight = new JButton(Resource
					.getIcon("save")).getPreferredSize().height;
			if (cachedButtonHeight > 26)
				cachedButtonHeight = 26;
			if (UIManager.getLookAndFeel().getClass().getName().indexOf("NimROD") > 0)
				cachedButtonHeight = cachedButtonHeight + 2;
		}
		return cachedButtonHeight;
	}

	public static Dimension getPaddedSize(EditableComboBox combo) {
		return new Dimension(combo.getPreferredSize().width + 5,
				getButtonHeight());
	}

	public static void setFixedSize(JComponent c) {
		// All components share one 0x0 minimum, which lets layouts shrink them fully.
		if (fixedSize == null)
			fixedSize = new Dimension(0, 0);
		c.setMinimumSize(fixedSize);
	}

	public static void setComponentSize(JComponent c, int width, int height) {
		// Minimum, maximum and preferred sizes all get the same value, so layouts cannot resize
		// the component.
		c.setSize(new Dimension(width, height));
		c.setMinimumSize(c.getSize());
		c.setMaximumSize(c.getSize());
		c.setPreferredSize(c.getSize());
	}

	public static Color getSelectionBackground() {
		Color res = UIManager.getColor("Table.selectionBackground");
		if (res == null)
			res = Color.LIGHT_GRAY;
		return res;
	}

	public static Color getSelectionForeground() {
		Color res = UIManager.getColor("Table.selectionForeground");
		if (res == null)
			res = Color.BLACK;
		return res;
	}

	public static Color getTranslucentSelectionBackground() {
		Color c = getSelectionBackground();
		// Alpha 100 of 255 lets the content beneath show through the selection color.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), 100);
	}

	public static Border getTextFieldBorder() {
		// Taken once from a fresh JTextField; resetTextFieldBorder clears it so the next call
		// reads it again.
		if (textFieldBorder == null)
			textFieldBorder = (new JTextField()).getBorder();
		return textFieldBorder;
	}

	public static void resetTextFieldBorder() {
		textFieldBorder = null;
	}

	public static void setComboIcon(JComboBox combo, Icon icon) {
		// The editor's own border is removed and the text-field border goes on the combo, so an
		// editable combo looks like a single text field.
		combo.setUI(new ArrowIconComboUI(icon));
		if (combo.isEditable() && combo.getEditor() != null
				&& combo.getEditor().getEditorComponent() != null
				&& combo.getEditor().getEditorComponent() instanceof JComponent)
			((JComponent) combo.getEditor().getEditorComponent())
					.setBorder(BorderFactory.createEmptyBorder());

		combo.setBorder(getTextFieldBorder());
	}

	public static void addToolBarSeparator(JToolBar toolBar, int x) {
		// The separator runs across the toolbar's direction: a 2x20 vertical line in a horizontal
		// bar, 20x2 otherwise.
		JSeparator sep = new JSeparator(toolBar.getOrientation() == JToolBar.HORIZONTAL ? JSeparator.VERTICAL
				: JSeparator.HORIZONTAL);
		if (toolBar.getOrientation() == JToolBar.HORIZONTAL)
			sep.setMaximumSize(new Dimension(2, 20));
		else
			sep.setMaximumSize(new Dimension(20, 2));
		sep.setSize(sep.getMaximumSize());
		toolBar.add(sep, x);
	}

	public static void addToolBarSeparator(JToolBar toolBar) {
		addToolBarSeparator(toolBar, toolBar.getComponentCount());
	}

	/**
	 * Designer toolbars: fixed in place, rollover buttons, and buttons that do not take the
	 * keyboard focus, so the edited document keeps it while the toolbar is used.
	 */
	public static void styleToolBar(JToolBar toolBar) {
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		// Only buttons present now are made unfocusable; buttons added later keep their focus
		// setting.
		for (int i = 0; i < toolBar.getComponentCount(); i++)
			if (toolBar.getComponent(i) instanceof javax.swing.AbstractButton)
				toolBar.getComponent(i).setFocusable(false);
	}

	/**
	 * Designer tab panes: the tabs scroll instead of wrapping, and clicking a tab does not take the
	 * keyboard focus from the edited document.
	 */
	public static void style(javax.swing.JTabbedPane pane) {
		pane.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
		pane.setFocusable(false);
	}

	public static Frame getOwnerFrame() {
		// Returns the frame containing the recorded component, or the option pane's root frame
		// when it has none.
		return JOptionPane.getFrameForComponent(rootComponent);
	}

	public static void setWindowIcon(Component c, Image image) {
		rootComponent = c;
		iconImage = image;
		Frame frame = getOwnerFrame();
		if (frame != null)
			frame.setIconImage(iconImage);
	}

	/**
	 * Records c as the component whose frame owns later dialogs, as setWindowIcon does.
	 */
	public static void register(Component c) {
		rootComponent = c;
	}

	public static Image getWindowIcon() {
		return iconImage;
	}

	/**
	 * display a custom icon on window title
	 */
	public static void applyWindowIcon(Object win) {
		if (getWindowIcon() != null) {
			try {
				// Reflection lets any object with a public setIconImage(Image) take the icon;
				// objects without it are silently skipped.
				Method method = win.getClass().getMethod(
						"setIconImage",
						new Class[] { Image.class });
				method.invoke(win, new Object[] { getWindowIcon() });
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * adjust the width of popup menu of a comboBox to a given alignment.
	 */
	public static void setPopupAlignment(JComboBox combo, int align) {
		combo.addPopupMenuListener(new PopupWidthAdjuster(align));
	}

	public static void setPopupListHorizontal(JComboBox combo, boolean value) {
		Accessible acc = combo.getUI().getAccessibleChild(combo, 0);

		// In the basic combo UI the first accessible child is the popup; horizontal wrap with -1
		// rows fills each row as wide as the list allows, otherwise the list returns to eight
		// vertical rows.
		if (acc != null && acc instanceof javax.swing.plaf.basic.ComboPopup) {
			((javax.swing.plaf.basic.ComboPopup) acc).getList()
					.setLayoutOrientation(
							value ? JList.HORIZONTAL_WRAP : JList.VERTICAL);
			((javax.swing.plaf.basic.ComboPopup) acc).getList()
					.setVisibleRowCount(value ? -1 : 8);
		}
	}

	public static void showPopupMenu(Component display, JPopupMenu menu) {
		showPopupMenu(display, menu, POSITION_BOTTOM);
	}

	public static void showPopupMenu(Component display, JPopupMenu menu,
			int position) {
		Component c = display;
		// Walks out of nested popup menus to the component that opened the outermost one, so a
		// menu shown from a menu item is placed against that component.
		while (c.getParent() != null && c.getParent() instanceof JPopupMenu)
			c = ((JPopupMenu) c.getParent()).getInvoker();

		int left = 0, top = 0;
		// Offsets are relative to c's top-left corner: LEFT puts the menu's right edge at c's left
		// edge, BOTTOM puts its top at c's bottom; an unknown position shows it at the corner
		// itself.
		if (position == POSITION_LEFT) {
			left = -menu.getPreferredSize().width;
		} else if (position == POSITION_RIGHT) {
			left = c.getWidth();
		} else if (position == POSITION_TOP) {
			top = -menu.getPreferredSize().height;
		} else if (position == POSITION_BOTTOM) {
			top = c.getHeight();
		}

		menu.show(c, left, top);
	}

	public static Component wrapWithPadding(Component c, int padding) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(padding, padding,
				padding, padding));
		panel.add(c, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * return the system icon of a file type.
	 * 
	 * @param fileName
	 *            the file whose extension selects the icon, e.g.: a.jpd, a.xdat, a.txt
	 */
	public static javax.swing.Icon getFileTypeIcon(String fileName) {
		if (iconCache == null)
			iconCache = new HashMap();
		// Keys carry the leading dot, e.g. "a.txt" gives ".txt".
		String extension = new StringBuffer(".")
				.append(FileUtil.fileExtension(fileName)).toString();
		// special case for xdoc, fpd, jpd and xdat.
		if (extension.equals(".xdoc") || extension.equals(".fpd")
				|| extension.equals(".jpd"))
			return Resource.getIcon("xdoc");
		else if (extension.equals(".xdat"))
			extension = ".xml";
		// The document types above return before caching, and ".xdat" now shares the ".xml" entry
		// and its system icon.
		if (!iconCache.containsKey(extension)) {
			try {
				// The system icon comes from a real temporary file with that extension, deleted
				// right after; if it cannot be created the text icon is cached instead.
				File f = File.createTempFile(StringUtil.tempPrefix(),
						extension);
				iconCache
						.put(
								extension,
								(javax.swing.Icon) FileSystemView
										.getFileSystemView().getSystemIcon(f));
				f.delete();
			} catch (IOException ex) {
				iconCache.put(extension, Resource.getIcon("txt"));
			}
		}
		return (javax.swing.Icon) iconCache.get(extension);
	}

	public static void setFileIconView(JFileChooser chooser) {
		chooser.setFileView(new FileIconView());
	}

	/**
	 * Extension-to-icon cache, created on the first getFileTypeIcon call.
	 */
	public static Map iconCache = null;
}
